/*
 * Empty base type for messages; it declares no members.
 */
package com.sytevio.communication.messages;

public abstract class AbstractBlueMessage {
}
