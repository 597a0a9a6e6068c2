/*
 * Hooks channelRead(ChannelHandlerContext, Object) on two MQTT handler classes of the broker,
 * sends each call to a channel-read interceptor, and adds the "MoquetteBroker" tag.
 */
package com.rendarel.apm.plugin.moquette.broker.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NettyMQTTHandlerListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("io/moquette/server/netty/NettyMQTTHandler");
		// Both class names go into one set, so the same hook and interceptor apply to each of
		// them.
		set.add("io/moquette/broker/NewNettyMQTTHandler");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		List<String> params = new ArrayList<String>();
		params.add("io.netty.channel.ChannelHandlerContext");
		// java.lang.Object matches the declared type of channelRead's second parameter, so the
		// hook is not narrowed to MQTT messages here.
		params.add("java.lang.Object");
		TransformerMethod channelRead = new TransformerMethod("channelRead", params,
				"com.rendarel.apm.plugin.moquette.broker.interceptor.NettyMQTTHandlerChannelReadInterceptor");
		list.add(channelRead);

		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("MoquetteBroker");
	}
}
