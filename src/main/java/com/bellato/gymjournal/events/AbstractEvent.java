/*
 * Empty abstract base type that the event classes extend; it holds no state.
 */
package com.bellato.gymjournal.events;

public abstract class AbstractEvent
{
}
