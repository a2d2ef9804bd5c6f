/*
 * Receives one callback for each new-chat message the chat handler gets.
 */
package com.talletia.share.handler;

public interface ASnewChatObserver
{
    public void onNewChat();
}
