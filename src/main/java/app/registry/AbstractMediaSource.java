/*
 * Empty abstract class joining AbstractMediaBase with SourceContract, adding no members of its
 * own.
 */
package app.registry;

import s4.SourceContract;

public abstract class AbstractMediaSource extends AbstractMediaBase implements SourceContract {
}
