/*
 * Carries no data; its class alone identifies the event.
 */
package com.bellato.gymjournal.events;

public class SelectExerciseFragmentDismissedEvent extends AbstractEvent
{
    public SelectExerciseFragmentDismissedEvent()
    {
        super();
    }
}
