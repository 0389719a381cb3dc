/*
 * A Netty ByteToMessageDecoder subclass whose decode step reads no bytes from the inbound buffer
 * and adds nothing to the output list.
 */
package com.talvefen.app.service;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class NettyClientDecoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
	}
}
