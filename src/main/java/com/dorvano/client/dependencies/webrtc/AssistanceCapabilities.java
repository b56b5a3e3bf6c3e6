package com.dorvano.client.dependencies.webrtc;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows to query different capabilities of the local client and its partner.
 *
 */
public class AssistanceCapabilities extends AppObject {
	
	//protocol key for the to be negotiated client capabilities
	public enum Capability {
		/**
		 * Each constant carries the key string used on the wire; renaming a constant is harmless,
		 * but changing its string breaks matching with the partner.
		 */
		AUGMENTED_REALITY_UPDATE_DELAY("arupdatedelay"),
		AUGMENTED_REALITY_V1_SUPPORTED("arsupported"),
		AUGMENTED_REALITY_V2_SUPPORTED("arv2"),
		BARCODE_SCANNING_SUPPORTED("barcode"),
		DRAW_BLINK_COMMAND_SUPPORTED("drawblink"),
		DRAW_LIVE_POINTER_COMMAND_SUPPORTED("livepointer"),
		DRAW_SHAPE_COMMAND_SUPPORTED("drawshape"),
		FULL_HD_SUPPORTED("fullhd"),
		MEETING_SUPPORTED("meeting"),
		PAUSE_SUPPORTED("pausesupported"),
		PHOTO_SHARING_SUPPORTED("photosharingsupported"),
		PRIVACY_DENIED("privacy"),
		SEND_POSITION_COMMAND_SUPPORTED("position"),
		SWITCH_CAMERA_COMMAND_SUPPORTED("cameraswitch"),
		CAMERA_PITCH_COMMAND_SUPPORTED("camerapitch"),
		TOGGLE_CAMERA_TORCH_COMMAND_SUPPORTED("led"),
		ZOOM_CAMERA_COMMAND_SUPPORTED("zoom");
		
		public final String protocolKey;
		
		/**
		 * Returns null for a null key; otherwise the constant whose protocol key matches exactly,
		 * case included.
		 */
		public static Capability getForProtocolKey(String protocolKey) {
			return protocolKey == null
					? null
					: Utilities.seekEnumValue(Capability.values(),
							capability -> capability.protocolKey.equals(protocolKey));
		}
		
		private Capability(String protocolKey) {
			this.protocolKey = protocolKey;
		}
	}
	
	/**
	 * Callbacks run on whichever thread made the change, while that map's lock is still held.
	 */
	public interface Observer {
		
		void onLocalCapabilitiesChanged(AssistanceCapabilities sender);
		void onRemoteCapabilitiesChanged(AssistanceCapabilities sender);
		
	}
	
	/**
	 * Local and remote are guarded by their own map as lock, so a local update never waits on a
	 * remote one.
	 */
	private final Map<Capability, Boolean> local = new HashMap<>();
	private final Map<Capability, Boolean> remote = new HashMap<>();
	private final ObserversController<Observer> observers = new ObserversController<Observer>();
	
	/**
	 * Returns a copy, so callers can iterate or modify it without holding the lock.
	 */
	public Map<Capability, Boolean> getLocalCapabilities() { synchronized (local) {
		return new HashMap<Capability, Boolean>(local);
	}}
	
	/**
	 * Replaces the whole set: a null argument clears every capability, and observers are notified
	 * even when nothing changed.
	 */
	public void setLocalCapabilities(Map<Capability, Boolean> capabilities) { synchronized (local) {
		local.clear();
		if (capabilities != null) {
			local.putAll(capabilities);
		}
		notifyObserversLocalCapabilitiesChanged();
	}}
	
	public Map<Capability, Boolean> getRemoteCapabilities() { synchronized (remote) {
		return new HashMap<Capability, Boolean>(remote);
	}}
	
	public void setRemoteCapabilities(Map<Capability, Boolean> capabilities) { synchronized (remote) {
		remote.clear();
		if (capabilities != null) {
			remote.putAll(capabilities);
		}
		notifyObserversRemoteCapabilitiesChanged();
	}}
	
	/**
	 * Null means the capability was never set or was removed, which is distinct from an explicit
	 * false.
	 */
	public Boolean getLocalCapability(Capability capability) { synchronized (local) {
		return local.get(capability);
	}}
	
	public Boolean getRemoteCapability(Capability capability) { synchronized (remote) {
		return remote.get(capability);
	}}
	
	/**
	 * Caller must hold the lock of the map passed in.
	 */
	private void updateCapability(Map<Capability, Boolean> capabilities, Capability capabilityKey, Boolean capabilityValue) {
		//null values will remove the entry for the key from the map
		if (capabilityValue == null) {
			capabilities.remove(capabilityKey);
		} else {
			capabilities.put(capabilityKey, capabilityValue);
		}
	}
	
	/**
	 * This method allows to update a list of capabilities in one call.
	 * Notifies {@link Observer#onLocalCapabilitiesChanged(AssistanceCapabilities)}.
	 */
	public void updateLocalCapabilities(Map<Capability, Boolean> values) {
		// A null map throws here; an empty map returns without notifying observers.
		if (values.size() == 0) {
			return;
		}
		
		// The lock is held across the whole loop so observers see every change at once, in a
		// single notification.
		synchronized (local) {
			for (Capability capability : values.keySet()) {
				updateLocalCapability(capability, values.get(capability), /*notify*/false);
			}
			notifyObserversLocalCapabilitiesChanged();
		}
	}
	
	/**
	 * Use this method to update the value for the given key.
	 * @param capability The key.
	 * @param value The value.
	 * Notifies {@link Observer#onLocalCapabilitiesChanged(AssistanceCapabilities)}.
	 */
	public void updateLocalCapability(Capability capability, Boolean value) {
		updateLocalCapability(capability, value, /*notify*/true);
	}
	
	/**
	 * The lock is reentrant, so the batch method can call this while already holding it.
	 */
	private void updateLocalCapability(Capability capability, Boolean value, boolean notify) {
		//null values will remove the entry for the key from the map
		synchronized (local) {
			updateCapability(local, capability, value);
			if (notify) notifyObserversLocalCapabilitiesChanged();
		}
	}
	
	/**
	 * This method allows to update a list of capabilities in one call.
	 * Notifies {@link Observer#onRemoteCapabilitiesChanged(AssistanceCapabilities)}.
	 */
	public void updateRemoteCapabilities(Map<Capability, Boolean> values) {
		// A null map throws here; an empty map returns without notifying observers.
		if (values.size() == 0) {
			return;
		}
		
		// Holding the lock across the loop batches all changes into one notification.
		synchronized (remote) {
			for (Capability capability : values.keySet()) {
				updateRemoteCapability(capability, values.get(capability), /*notify*/false);
			}
			notifyObserversRemoteCapabilitiesChanged();
		}
	}
	
	/**
	 * Use this method to update the value for the given key.
	 * @param capability The key.
	 * @param value The value.
	 * Notifies {@link Observer#onRemoteCapabilitiesChanged(AssistanceCapabilities)}.
	 */
	public void updateRemoteCapability(Capability capability, Boolean value) {
		updateRemoteCapability(capability, value, /*notify*/true);
	}
	
	private void updateRemoteCapability(Capability capability, Boolean value, boolean notify) {
		//null values will remove the entry for the key from the map
		synchronized (remote) {
			updateCapability(remote, capability, value);
			if (notify) notifyObserversRemoteCapabilitiesChanged();
		}
	}
	
	//		------------------- Observer Interface -------------------
	
	private void notifyObserversLocalCapabilitiesChanged() {
		observers.notifyObservers( observer -> { observer.onLocalCapabilitiesChanged(this); });
	}
	
	private void notifyObserversRemoteCapabilitiesChanged() {
		observers.notifyObservers( observer -> { observer.onRemoteCapabilitiesChanged(this); });
	}
	
	public void addObserver(Observer observer) {
		observers.addObserver(observer);
	}
	
	public void removeObserver(Observer observer) {
		observers.removeObserver(observer);
	}
}
