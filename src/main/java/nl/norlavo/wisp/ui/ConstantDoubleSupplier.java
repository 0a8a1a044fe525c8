/*
 * Returns the same double, fixed at construction, on every getAsDouble call.
 */
package nl.norlavo.wisp.ui;

import java.util.function.DoubleSupplier;

public final class ConstantDoubleSupplier implements DoubleSupplier {
    public final double value;

    public ConstantDoubleSupplier(double value) {
        this.value = value;
    }

    @Override
    public final double getAsDouble() {
        return value;
    }
}
