/*
 * Turns HTTP requests into push action calls and writes each result back as plain text. Parameters
 * come from the query string for GET and from a form-style body otherwise. dispatchAction resolves
 * the action to a class, checks the caller's host, runs the action and appends its result to
 * responseBuffer. writeResponse sends that buffer once the last content arrives. The request and
 * responseBuffer fields carry state across channelRead calls, so each channel needs its own
 * instance.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.PushConstant;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 处理HTTP的请求包
 *
 */
@ChannelHandler.Sharable
public class HttpRequestHandler extends ChannelInboundHandlerAdapter {
	 private static final transient Logger logger = Logger.getLogger(HttpRequestHandler.class);
	 /**
	  * Parameter names read from the query or body: action selects the configured action class,
	  * and data is passed to it as a DataMap.
	  */
	 public static final String ACTION = "action";
	 public static final String DATA = "data";
	 
	 /**
	  * Set when the request head arrives and read later by the content branch and writeResponse.
	  */
	 private HttpRequest request;
     private final StringBuilder responseBuffer = new StringBuilder();
     @Override
     public void channelReadComplete(ChannelHandlerContext ctx) {
         // Writes in this class use write without flush, so this flush is what sends the 100
         // Continue and the response at the end of a read batch.
         ctx.flush();
     }
	 @Override
	 public void channelRead(ChannelHandlerContext ctx, Object msg) {
			logger.debug("NettyHttpSeverHandler:"+msg.toString());
        try {
            // With the aggregator ahead of this handler, one FullHttpRequest is both an
            // HttpRequest and a LastHttpContent, so both branches below run on the same message.
            if (msg instanceof HttpRequest) {
                HttpRequest request = this.request = (HttpRequest) msg;
                if (HttpUtil.is100ContinueExpected(request)) {
                    sendContinue(ctx);
                }
                responseBuffer.setLength(0);
                
                HttpMethod method = request.method();
                boolean isGet = method.equals(HttpMethod.GET);
                // Only GET takes parameters from the query string here; other methods are handled
                // from the body below.
                if(isGet){
                	Map<String, String> params = NettyHttpUtil.parseQuery(request);
	                if (checkDecodeResult(responseBuffer, request)) {
	                    dispatchAction(ctx,params);
	                }
                }
            }
            
            if (msg instanceof HttpContent) {
                HttpContent httpContent = (HttpContent) msg;

                ByteBuf content = httpContent.content();
                // The body is treated as a form-encoded query, e.g. uri "/push" with body
                // "action=a&data=x" is parsed as "/push?action=a&data=x". A GET with an empty body
                // skips this branch.
                if (content.isReadable()) {
                	String bodyString = content.toString(CharsetUtil.UTF_8);
                	Map<String, String> params = NettyHttpUtil.parseQuery(request.uri()+"?"+bodyString);
                    dispatchAction(ctx,params);
                }

                if (msg instanceof LastHttpContent) {
                    LastHttpContent trailer = (LastHttpContent) msg;
                    // A failed decode yields 400, otherwise 200. When the connection is not
                    // keep-alive, an empty write is flushed and the channel is closed once that
                    // write completes.
                    if (!writeResponse(ctx, trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK
                            : HttpResponseStatus.BAD_REQUEST)) {
                        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                    }
                }
            }
        } finally {
            // 最后一个处理器: 释放请求及其内容的缓冲区
            ReferenceCountUtil.release(msg);
        }
	 }

     @Override
     public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
         // Any pipeline error prints the trace and closes the connection without sending a
         // response.
         cause.printStackTrace();
         ctx.close();
     }

     private boolean writeResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
         // Keep-alive is decided from the stored request, so the request head must have been seen
         // before this runs.
         boolean keepAlive = HttpUtil.isKeepAlive(request);
         FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                 Unpooled.copiedBuffer(responseBuffer.toString(), CharsetUtil.UTF_8));
         response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");

         if (keepAlive) {
             // Add 'Content-Length' header only for a keep-alive connection.
             response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
             // Add keep alive header.
             response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
         }

         // Encode the cookie.
         NettyHttpUtil.setCookies(request,response);

         // Write the response.
         ctx.write(response);
         return keepAlive;
     }
     
     @SuppressWarnings({ "rawtypes", "unchecked" })
     private void dispatchAction(ChannelHandlerContext ctx, Map<String,String> params) {
		 // With no parameters at all the buffer is left untouched, so the response body is empty.
		 if (params.isEmpty()) {
			 return;
	     }
		 String action = params.get(ACTION);
		 String data = params.get(DATA);
         IData result = null;
         try{
         	// Rejections are reported through IpuUtility.error with the HTTP port as prefix; any
         	// exception thrown in this block is turned into a fail result by the catch below.
         	if(action==null){
         		IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
         	}else{
         		String className = PushActionConfig.getClass(action);
         		String host = IpUtil.getRemoteHost(ctx.channel());
         		if(className==null){
         			IpuUtility.error(MqttServer.getHttpPort() + "["+action+"]数据接口配置异常");
         		}else if(!NettyHttpUtil.isHostLimit(host)){
         			IpuUtility.error(MqttServer.getHttpPort() + "["+action+"]的请求地址非法:"+host);
         		}else{
         			Class<?> clazz = Class.forName(className); 
         			IData param  = (data==null?new DataMap():new DataMap(data));
         			IPushAction pushAction = PushActionManager.createPushAction((Class) clazz);
         			result = pushAction.doAction(param);
         			// A null result is left as is, so the buffer receives the text null.
         			if(result!=null){
        				result.put(PushConstant.X_STATUS_CODE, PushConstant.CODE_SUCCESS);
        			}
         		}
         	}
         }catch(Exception e){
         	logger.error(MqttServer.getHttpPort(),e);
         	result = new DataMap(); 
        	result.put(PushConstant.X_STATUS_CODE, PushConstant.CODE_FAIL);
        	result.put(PushConstant.X_RESULT_INFO, "异常错误:"+IpuUtility.getBottomMessage(e));
         }
         // Several dispatches for one request concatenate their results in the buffer.
         responseBuffer.append(result);
    }

     /**
      * On a decode failure, writes the cause into the buffer so it becomes the response body, and
      * returns false so no action is run.
      */
     private static boolean checkDecodeResult(StringBuilder buf, HttpObject o) {
         DecoderResult result = o.decoderResult();
         if (result.isSuccess()) {
             return true;
         }

         buf.append("decoder failure: ");
         buf.append(result.cause());
         return false;
     }

     private static void sendContinue(ChannelHandlerContext ctx) {
         FullHttpResponse response = new DefaultFullHttpResponse(
                 HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
         ctx.write(response);
     }
    
    
}
