/*
 * Contract every request handler meets: process one request from its request, response, context
 * and session, returning any result, and report the response MIME type and content encoding.
 */
package com.privodex.swas.handlers;

import com.privodex.swas.session.Session;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;

public interface SWASWorkerInterface {
	public Object externalProcessRequest ( HttpRequest originalHttpRequest ,HttpResponse originalHttpResponse,HttpContext originalHttpContext,Session thisSession) throws Exception;
	public ContentType getUseMime();
	public String getContentEncoding();
}
