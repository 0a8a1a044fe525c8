/*
 * Empty abstract base whose only role is to bring BaseContract into this class hierarchy.
 */
package app.registry;

import p4.BaseContract;

public abstract class AbstractMediaBase implements BaseContract {
}
