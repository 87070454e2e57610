package com.zalrato.isp.tuning.core.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * @description:Event listener mechanism
 */
public class EventManager {

	public static final String EVENT_TEMPLATE_CHANGED = "EVENT_TEMPLATE_CHANGED";
	public static final String EVENT_MODULE_CHANGED = "EVENT_MODULE_CHANGED";
	public static final String EVENT_GROUP_CHANGED = "EVENT_GROUP_CHANGED";
	public static final String EVENT_REFRESH_UI = "EVENT_REFRESH_UI";
	public static final String EVENT_PARAM_VALUE_CHANGED = "EVENT_PARAM_VALUE_CHANGED";
	public static final String EVENT_PROJECT_SAVED = "EVENT_PROJECT_SAVED";
	public static final String EVENT_STATUS_UPDATE = "EVENT_STATUS_UPDATE";

	private List<IPropertyChangeListener> listeners = new ArrayList<IPropertyChangeListener>();

	private static EventManager eventManager = null;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static EventManager getInstance() {
		if (eventManager == null) {
			eventManager = new EventManager();
		}
		return eventManager;
	}

	private EventManager() {
	}

	// add listener to listen the module or group or param status.
	// param listener: the IPropertyChangeListener listening the status change.
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Adding the same listener again has no effect, so each listener receives an event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	// remove the listener.
	// param listener: the IPropertyChangeListener listening the status change.
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		// Removing a listener that was never added does nothing.
		listeners.remove(listener);
	}

	// notify the event to all listeners
	public void notifyEvent(String property, Object value) {

		// The old value is always null here, so listeners get only the new value.
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, null, value);
		notifyAllListener(event);
	}

	// notify the event to all listeners
	public void notifyEvent(String property, Object oldvalue, Object newvalue) {

		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldvalue, newvalue);
		notifyAllListener(event);
	}

	// notify All listener for the event change.
	// param event: the PropertyChangeEvent notify information saved in clazz
	// PropertyChangeEvent.
	private void notifyAllListener(PropertyChangeEvent event) {
		// Listeners run in the order they were added. They must not add or remove listeners from
		// propertyChange, because the list is iterated directly.
		Iterator<IPropertyChangeListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			IPropertyChangeListener listener = iter.next();
			listener.propertyChange(event);
		}
	}

}
