package util.views;

import app.synth.BeatGrid;
import app.synth.GrooveBuilder;
import app.synth.PatternTables2;
import app.synth.PipelineStage;
import app.synth.RockPatternWriter;
import app.synth.ScaleKey;
import app.synth.SectionPattern;
import app.synth.SongBuilder3;
import app.synth.SongContext;
import app.synth.StepPattern;
import java.util.function.IntFunction;

/**
 * The chord a generator plays at a step, handed to its melody writer; the kind names the generator
 * whose state is read.
 */
public final class ArpGenerator implements IntFunction<ScaleKey> {
    public final int kind;
    public final PipelineStage owner;

    public ArpGenerator(int kind, PipelineStage owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public ScaleKey apply(int step) {
        switch (kind) {
            case 2:
                return ((StepPattern) owner).stateAt(step);
            case 3:
                return ((BeatGrid) owner).pick(step);
            case 4: {
                // The progression restarts with each section, one chord per bar.
                SectionPattern pattern = (SectionPattern) owner;
                int bar = Math.min(pattern.sections.length - 1, step / 16);
                return pattern.parts[pattern.durations[bar] % pattern.parts.length];
            }
            case 5:
                return ((RockPatternWriter) owner).instrumentAt(step);
            case 8: {
                // A triad on the bar's root: in minor the roots 0, 5 and 7 are minor, in major 2, 4
                // and 9.
                GrooveBuilder builder = (GrooveBuilder) owner;
                int root = builder.pitchAt(Math.min(builder.stepKinds.length - 1, step / 16));
                boolean major = builder.halfTime ? !(root == 0 || root == 5 || root == 7) : !(root == 2 || root == 4 || root == 9);
                return new ScaleKey(major ? PatternTables2.majorTriad : PatternTables2.minorTriad, root);
            }
            case 10: {
                SongBuilder3 builder = (SongBuilder3) owner;
                int bar = Math.min(builder.sectionTypes.length - 1, step / 16);
                return builder.tracks[builder.rhythmSteps[bar] % builder.tracks.length];
            }
            case 11: {
                // One chord per sectionIndex bars.
                SongContext context = (SongContext) owner;
                int bar = Math.min(context.sectionTypes.length - 1, step / 16);
                return context.style.chords[bar / context.sectionIndex % context.style.chords.length];
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
