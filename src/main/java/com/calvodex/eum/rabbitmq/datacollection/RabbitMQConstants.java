/*
 * Holds fixed names for a RabbitMQ monitor: column display-name arrays, each paired with the table
 * name it belongs to (Nodes, Network, Channels, Exchanges, Queues), and the discovery attribute
 * names.
 */
package com.calvodex.eum.rabbitmq.datacollection;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RabbitMQConstants {

	/**
	 * The order of these names is the column order for the Nodes table; other code likely indexes
	 * by position, so reordering changes which value appears under which heading.
	 */
	static public final String[] NODES_DISPLAY_NAMES = { "Name", 
		"Socket Descriptors Used", "Socket Descriptors Available", "Socket Descriptors Utilization",
		"Erlang Processes Used", "Erlang Processes Available", "Erlang Processes Utilization",
		"Memory Used", "Memory Avail", "Memory Util",
		"Running", "DiskSpace", "DiskFreeLimit", "UsableDiskSpace", "DiskFreeAlarm"};
	
	static public final String NODES_TABLENAME = "Nodes";
	
	static public final String[] NETWORK_DISPLAY_NAMES = { "Peer Address", 
		"Protocol", "Receive rate", "Send rate", "State" };
	
	static public final String NETWORK_TABLENAME = "Network";
	
	static public final String[] CHANNEL_DISPLAY_NAMES = { "Channel", "User Name", 
		"Prefetch", "Unacked", "Unconfirmed","Publish rate", "DeliverGet rate", "Ack rate" };
	static public final String CHANNEL_TABLENAME = "Channels";
	
	static public final String[] EXCHANGE_DISPLAY_NAMES = {"Name","Display name", 
	"Virtual Host", "Type", "Incoming Publish Rate", "Outgoing Publish Rate" };
	static public final String EXCHANGE_TABLENAME = "Exchanges";

	static public final String[] QUEUE_DISPLAY_NAMES = {"Name", 
		"Display name", "Virtual Host", "Exclusive", "Ready", "Unacked", "Total", 
		"Incoming", "Deliver/Get", "Ack", "State", "Consumers" };
	static public final String QUEUE_TABLENAME = "Queues";
	
	
	/**
	 * Each constant's default toString is its exact name, which is the text that
	 * DISCOVERY_ATTRIBUTES holds.
	 */
	public enum RabbitMQDiscoveryParams {
		QUEUE_NAME, QUEUE_STATE, EXCHANGE_NAME, EXCHANGE_TYPE, CONNECTION_STATE, CHANNEL_NAME, CHANNEL_USER
	}
	
	/**
	 * Built from the enum's seven constants in the same order they are declared, so it holds
	 * strings such as "QUEUE_NAME" rather than enum values.
	 */
	public final static ArrayList<String> DISCOVERY_ATTRIBUTES = Stream.of(RabbitMQDiscoveryParams.QUEUE_NAME.toString(),
	        RabbitMQDiscoveryParams.QUEUE_STATE.toString(), RabbitMQDiscoveryParams.EXCHANGE_NAME.toString(),
	        RabbitMQDiscoveryParams.EXCHANGE_TYPE.toString(), RabbitMQDiscoveryParams.CONNECTION_STATE.toString(),
	        RabbitMQDiscoveryParams.CHANNEL_NAME.toString(), RabbitMQDiscoveryParams.CHANNEL_USER.toString())
	        .collect(Collectors.toCollection(ArrayList::new));
	
}
