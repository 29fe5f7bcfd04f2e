/*
 * Posted with no data by ConversationManager.fetch after a successful conversations load.
 */
package com.events;

public class ConversationsFetchedEvent {
}
