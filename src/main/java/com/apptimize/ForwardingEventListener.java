/*
 * Event listener that passes each dispatched item to its owning RuleFilter's listeners by calling
 * exit on them in list order.
 */
package com.apptimize;

class ForwardingEventListener extends EventListenerBase {

	final RuleFilter owner;

	private ForwardingEventListener(RuleFilter owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void dispatch(Visitable item) {
		int guard = StateStack.debugFlag;
		for (StateStack<?, ?> listener : owner.listeners) {
			listener.exit(item);
			if (guard != 0) break;
		}
	}

	ForwardingEventListener(RuleFilter owner, ListenerAccess access) {
		this(owner);
	}

}
