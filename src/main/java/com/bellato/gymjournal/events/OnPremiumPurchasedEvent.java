/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.bellato.gymjournal.events;

public class OnPremiumPurchasedEvent extends AbstractEvent { }
