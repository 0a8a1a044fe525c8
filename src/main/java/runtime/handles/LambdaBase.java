package runtime.handles;

import java.util.Objects;

import continuation.Resumable;

import jvm.ColorResources;
import jvm.GameKind;
import jvm.HasArity;

/**
 * Base for lambdas that run as steps; without a completion it prints itself as a lambda.
 */
public abstract class LambdaBase extends CancellableHandle implements HasArity {
    public final int arity;

    public LambdaBase(Resumable f) {
        super(f);
        // The arity is always 2, whatever step is given.
        arity = 2;
    }

    @Override
    public final int getArity() {
        return arity;
    }
    @Override
    public final String toString() {
        // Without a completion this goes through the lambda renderer, which must already be set;
        // otherwise the usual text of the step is used.
        if (completion == null) {
            Objects.requireNonNull(ColorResources.renderer);
            String s = GameKind.renderLambdaToString(this);
            return Objects.requireNonNull(s, "renderLambdaToString(this)");
        }
        return super.toString();
    }
}
