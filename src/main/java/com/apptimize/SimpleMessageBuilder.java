/*
 * Builder whose build step wraps its own accumulated state in a SimpleMessage.
 */
package com.apptimize;

class SimpleMessageBuilder extends BaseMessage.Builder<SimpleMessage> {
    @Override
    SimpleMessage build() {
        return new SimpleMessage(this);
    }
}
