/*
 * Turns many value types into int keys for stream calls such as mapToInt, and kind picks both the
 * class expected and the field or helper that yields the key. Passing an object of the wrong class
 * for the kind throws ClassCastException. Kind 1 and any kind outside 0 to 17 unbox an Integer,
 * which throws on null.
 */
package app.session;

import app.game.Segment;
import nl.norlavo.wisp.crypto.Frames.Frame;
import app.synth.BeatGrid;
import app.synth.GrooveBuilder;
import app.synth.GrooveSection;
import app.synth.MelodyGenerator;
import app.synth.NoteEvent;
import app.synth.PlanSection;
import app.synth.RockPatternWriter;
import app.synth.Section;
import app.synth.Section2;
import app.synth.SectionPattern;
import app.synth.SectionType;
import app.synth.SongBuilder3;
import app.synth.SongContext;
import app.synth.SongPart;
import app.synth.SongSection;
import app.synth.SongSection2;
import app.synth.SongSection3;
import app.synth.Stage;
import app.synth.StepPattern;
import app.synth.TrackPart;

import java.util.function.ToIntFunction;

/** Maps an object to an int key; the kind picks how. */
public final class IntKeyExtractor implements ToIntFunction {
    /**
     * Fixed at construction; kind 0 yields a frame's index, which BundleParser uses to count
     * distinct parts.
     */
    public final int kind;

    public IntKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object obj) {
        switch (kind) {
            case 0:
            return ((Frame) obj).index;
            case 1:
            return (Integer) obj;
            case 2:
            return ((Segment) obj).length;
            case 3:
            // Kinds 2 and 3 both yield the plain segment length.
            return ((Segment) obj).length;
            case 4:
            // The length is negated, so sorting ascending by this key puts longer segments first.
            return -((Segment) obj).length;
            case 5:
            return ((Segment) obj).start;
            case 6:
            return StepPattern.stageSpan((Stage) obj);
            case 7:
            return BeatGrid.ticksFor((SongSection) obj);
            case 8:
            return SectionPattern.ticksFor((SongSection2) obj);
            case 9:
            return RockPatternWriter.durationSteps((SongSection3) obj);
            case 10:
            Section2 section = (Section2) obj;
            // Intro and outro map to 4, and every other section maps to 8.
            return (section == Section2.INTRO || section == Section2.OUTRO) ? 4 : 8;
            case 11:
            return GrooveBuilder.stepCount((TrackPart) obj);
            case 12:
            return GrooveSection.beatsPerSection((Section) obj);
            case 13:
            return SongBuilder3.sectionLength((SongPart) obj);
            case 14:
            return ((NoteEvent) obj).start;
            case 15:
            return ((NoteEvent) obj).pitch;
            case 16:
            return MelodyGenerator.stepsPerSection((PlanSection) obj);
            case 17:
            return SongContext.sectionBars((SectionType) obj);
            default:
            return (Integer) obj;
        }
    }

    public IntKeyExtractor(Object value, int kind) {
        this.kind = kind;
    }
}
