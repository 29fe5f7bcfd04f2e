/*
 * An EventBus message with no fields; subscribers can react only to its type.
 */
package com.events;

public class ConversationsAddedEvent {
}
