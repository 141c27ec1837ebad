package com.fendevio.protocol;

import com.fendevio.core.JSONObject;

import java.util.ArrayList;

/**
 * What a discovered device advertised: the DEVICE_INFORMATION among the messages in the advert
 * packet's payload, or null if there is none.
 */
public class AdvertisementData {

	public final DeviceInformation information;

	public AdvertisementData(Packet packet, double rssi, JSONObject source) {
		ArrayList<Message> messages = new ArrayList<Message>();
		Message.deserialize(packet.buffer, packet.payloadIndex(), packet.buffer.length - packet.payloadIndex(), messages);
		DeviceInformation information = null;
		for(Message message : messages) {
			if(message instanceof DeviceInformation) {
				information = (DeviceInformation)message;
				break;
			}
		}
		this.information = information;
	}
}
