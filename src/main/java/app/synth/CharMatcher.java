/*
 * A code-point predicate whose matching rule is fixed by the mode given at construction and never
 * changes afterwards.
 */
package app.synth;

import java.util.function.IntPredicate;

public final class CharMatcher implements IntPredicate {
    public final int mode;  // 0: code point == 'D', otherwise Character::isLetter

    public CharMatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(int codePoint) {
        return switch (mode) {
            case 0 -> codePoint == (int) 'D';
            // Every mode other than 0, negative ones included, ends up here.
            default -> Character.isLetter(codePoint);
        };
    }
}
