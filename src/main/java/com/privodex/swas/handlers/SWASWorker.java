/*
 * Serves as the base for request handlers: each call to externalProcessRequest stores the request,
 * response, context and session in instance fields and resets the rest of the per-request state.
 * For POST it reads the entity body into a name/value map or, for multipart bodies, into an
 * uploaded file. If enabled, it then adds query-string pairs and hands control to the subclass's
 * requestProcess. That method reads everything through the protected accessors. Afterwards the map
 * and URI are discarded and the entity stream is closed. Concrete subclasses must also supply
 * getContentEncoding, which is declared by the interface but not implemented here.
 */
package com.privodex.swas.handlers;

import com.privodex.swas.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class SWASWorker implements SWASWorkerInterface{
	private Session currentSession;
	private HttpRequest currentRequest;
	private HttpContext currentContext;
	private HttpResponse currentResponse;
	/**
	 * Decoded request parameters; recreated at the start of each externalProcessRequest and set to
	 * null once requestProcess returns.
	 */
	private HashMap<String,String> propertyHashmap;
	private boolean smallFootprint;
	private ContentType useMime;
	private HttpEntity requestEntity;
	private String defaultEncoding;
	private boolean enableGetParams;
	/**
	 * Request URI without the query string when GET parameters are enabled, otherwise the full URI
	 * from the request line.
	 */
	private String currentURI;
	/**
	 * Zero or negative means the getter falls back to 1048576.
	 */
	private long maxacclen;
	private String uploadedFilePath;
	private List<File> uploadedFiles;
	
	public List<File> getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(List<File> uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	/**
	 * The returned prefix is concatenated directly with "upl-", so a configured path needs its own
	 * trailing separator.
	 */
	public String getUploadedFilePath() {
		if (uploadedFilePath==null)
			return "./";
		else
			return uploadedFilePath;
	}

	public void setUploadedFilePath(String uploadedFilePath) {
		this.uploadedFilePath = uploadedFilePath;
	}

	@Override
	public ContentType getUseMime() {
		return useMime;
	}

	public void setUseMime(ContentType useMime) {
		this.useMime = useMime;
	}

	public Session getCurrentSession() {
		return currentSession;
	}

	public void setCurrentSession(Session currentSession) {
		this.currentSession = currentSession;
	}

	public HttpRequest getCurrentRequest() {
		return currentRequest;
	}

	public void setCurrentRequest(HttpRequest currentRequest) {
		this.currentRequest = currentRequest;
	}

	public HttpContext getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(HttpContext currentContext) {
		this.currentContext = currentContext;
	}

	public HttpResponse getCurrentResponse() {
		return currentResponse;
	}

	public void setCurrentResponse(HttpResponse currentResponse) {
		this.currentResponse = currentResponse;
	}

	public boolean isSmallFootprint() {
		return smallFootprint;
	}

	public void setSmallFootprint(boolean smallFootprint) {
		this.smallFootprint = smallFootprint;
	}
	
	public boolean isEnableGetParams() {
		return enableGetParams;
	}

	public void setEnableGetParams(boolean enableGetParams) {
		this.enableGetParams = enableGetParams;
	}

	public String getDefaultEncoding() {
		return defaultEncoding!=null? defaultEncoding:"UTF-8";
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}
	

	@Override
	public Object externalProcessRequest(HttpRequest originalHttpRequest,HttpResponse originalHttpResponse,HttpContext originalHttpContext,Session thisSession) throws Exception {
		Object reval=null;
		String method=originalHttpRequest.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		currentSession=thisSession;
		currentResponse=originalHttpResponse;
		currentRequest=originalHttpRequest;
		currentContext=originalHttpContext;
		// Per-request fields are reset here so values from the previous request on this instance
		// never carry over.
		propertyHashmap=new HashMap<String,String>();
		useMime=null;
		requestEntity=null;
		currentURI=null;
		uploadedFiles=null;
		if (originalHttpRequest instanceof HttpEntityEnclosingRequest) {
                HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) originalHttpRequest;
                requestEntity = entityRequest.getEntity();
        }
		// Body parsing runs before query parsing, so a query pair with the same name overwrites
		// the value taken from the body.
		if (method.equals("POST")){
			//enctype="multipart/form-data" : Content-Type: "multipart/form-data; boundary=<boundary>" ; <boundary>=------..0123
			parseRequestMap();
		}
		parseUriForGetParams();
		reval=requestProcess();
		// After this, getRequestParameter and getRequestURI no longer reflect the request, so they
		// are meaningful only inside requestProcess.
		propertyHashmap.clear();
		propertyHashmap=null;
		currentURI=null;
		// Any exception from closing, including when there is no entity, is ignored.
		try {
			requestEntity.getContent().close(); //explicitly close the request entity stream
		}catch(Exception elo){
		}finally{requestEntity=null;}
		if (smallFootprint)
			System.gc();
		return reval;
	}

	/**
	 * Uses the last '?': for "/a/b?x=1&y=%20z" the URI becomes "/a/b" and the map gets x to "1"
	 * and y to " z".
	 */
	private void parseUriForGetParams(){
		if (currentRequest==null)
			return;
		if (enableGetParams){
			String valexpr=null;
			String[] dv;
			String uri=currentRequest.getRequestLine().getUri();
			int lpos=uri.lastIndexOf("?");
			if (lpos>=0){
				valexpr=uri.substring(lpos+1);
			}else{
				currentURI=uri;
				return;
			}
			// A pair without '=' is skipped, and a pair whose decoding throws is dropped without
			// affecting the others.
			for (String val:valexpr.split("&")) {
				dv=val.split("=", 2);
				if (dv!=null && dv.length==2){
					try{propertyHashmap.put(URLDecoder.decode(dv[0], getDefaultEncoding()),URLDecoder.decode(dv[1], getDefaultEncoding()));}catch(Exception e){}
					
				}
			}
			currentURI=uri.substring(0,lpos);
		}else{
			currentURI=currentRequest.getRequestLine().getUri();
		}
	}
	
	protected void setResponseContentType(ContentType cty){
		useMime=cty;
	}
	
	/**
	 * 
	 * @return the Original Apache Http Request Message
	 */
	protected HttpRequest getOriginalHttpRequest(){
		return currentRequest;
	}
	
	protected Session getSession(){
		return currentSession;
	}
	
	/**
	 * 
	 * @return the Original Apache Http Response Message
	 */
	protected HttpResponse getOriginalHttpResponse(){
		return currentResponse;
	}
	
	protected Header getRequestHeader(String header){
		if (currentRequest!=null)
			return currentRequest.getFirstHeader(header);
		else
			return null;
	}
	
	protected Header getResponseHeader(String header){
		if (currentResponse!=null)
			return currentResponse.getFirstHeader(header);
		else
			return null;
	}
	
	protected List<Header> getReponseHeaders(String header){
		if (currentResponse!=null)
			return Arrays.asList(currentResponse.getHeaders(header));
		else
			return null;
	}
	
	protected List<Header> getRequestHeaders(String header){
		if (currentRequest!=null)
			return Arrays.asList(currentRequest.getHeaders(header));
		else
			return null;
	}
	
	
	protected void setResponseHeader(String name,String value){
		if (currentResponse!=null)
			currentResponse.setHeader(name, value);
	}
	
	protected void setResponseHeader(Header x){
		if (currentResponse!=null)
			currentResponse.setHeader(x);
	}
	
	protected void addResponseHeader(String name,String value){
		if (currentResponse!=null)
			currentResponse.addHeader(name, value);
	}
	
	protected void addReponseHeader(Header x){
		if (currentResponse!=null)
			currentResponse.addHeader(x);
	}
	
	/**
	 * Tries to retrieve request parameter 
	 * @param parameter from request Map ("param=value"...)
	 * @return null if the parameter-index is absent
	 */
	protected String getRequestParameter(String parameter){
		if (propertyHashmap.containsKey(parameter))
			return propertyHashmap.get(parameter);
		else
			return null;
	}
	
	/**
	 * Fills the parameter map from url-encoded or text/plain bodies, or writes one multipart part
	 * to disk; all failures are printed and swallowed.
	 */
	private void parseRequestMap(){
		if (currentRequest==null||requestEntity==null)
			return;
		try {
			String regex=null;
			String boundary=null;
			Pattern p=null;
			Matcher m=null;
			String[] dv=null;
			String data=null;
			// HttpEntity reports an unknown length as negative, which always passes this check; an
			// oversized body is left unread.
			if (getMaximumAcceptedLength()<requestEntity.getContentLength()){
				System.out.println("Max AcceptedLength exceeded by ioctl length");
			}else{
				byte[] buffer;
				String enctype=currentRequest.getLastHeader("Content-Type").getValue();
				// Only the part before the first ';' is compared, so charset or other parameters
				// do not affect the choice.
				String mimetype=enctype.split(";")[0].trim();
				if (mimetype.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					buffer = EntityUtils.toByteArray(requestEntity);
					// Bytes become a String with the platform default charset, while the URL
					// decoding below uses getDefaultEncoding.
					data=new String(buffer);
					buffer=null;
					for (String val1:data.split("&")) {
						dv=val1.split("=", 2);
						if (dv!=null && dv.length==2){
							// Unlike query parsing, a decoding exception here reaches the outer
							// catch and abandons the remaining pairs.
							propertyHashmap.put(URLDecoder.decode(dv[0], getDefaultEncoding()),URLDecoder.decode(dv[1], getDefaultEncoding()));
						}
					}
					buffer=null;
					data=null;
				}else if (mimetype.equalsIgnoreCase("text/plain")) {
					buffer = EntityUtils.toByteArray(requestEntity);
					data=new String(buffer);
					buffer=null;
					// Lines are split on CR LF and stored without any URL decoding.
					for (String val1:data.split("\r\n")) {
						dv=val1.split("=", 2);
						if (dv!=null && dv.length==2)
							propertyHashmap.put(dv[0], dv[1]);
					}
					buffer=null;
					data=null;
				}else if (enctype.startsWith("multipart/form-data")) {
					// The whole header must match, with whitespace before "boundary=":
					// "multipart/form-data; boundary=----abc123" yields "----abc123".
					regex=".*\\sboundary=([a-zA-Z0-9\\-_]+)";
					p=Pattern.compile(regex, Pattern.CASE_INSENSITIVE); 
					m=p.matcher(enctype);
					boundary=null;
					if (m.matches()){
				    	boundary=m.group(1);
					}
					if (boundary!=null){
						buffer = EntityUtils.toByteArray(requestEntity);
						// Splits into at most 101 pieces, trimming up to two bytes equal to the
						// boundary's first character from each end of each piece.
						byte[][] divided=byteSplit(buffer, boundary.getBytes(), 100, true, true, 2, 2);
						if (divided!=null){
							byte[] crlf={13,10};
							// Only the largest piece is examined; every other part of the body is
							// ignored.
							int pesogrande=maxlookup(divided);
							int posfound=-1;
							posfound=bytelookup(divided[pesogrande], 0, new byte[]{0x43,0x6f});																//Content-Disposition
							int endfound=-1;
							if (posfound>=0)
								endfound=bytelookup(divided[pesogrande], posfound, crlf);
							// Both markers must start after index 0 and be followed by the crlf
							// pair; otherwise nothing is written.
							if (endfound-posfound>0&&posfound>0&&endfound>0){
								String cdisposition=new String(divided[pesogrande],posfound,endfound-posfound);
								// The second marker is searched from the end of the first header
								// line.
								posfound=bytelookup(divided[pesogrande], endfound, new byte[]{0x43,0x6f});														//Content-Type
								if (posfound>=0)
									endfound=bytelookup(divided[pesogrande], posfound, crlf);
								if (endfound-posfound>0&&posfound>0&&endfound>0){
									String ctype=new String(divided[pesogrande],posfound,endfound-posfound);
									FileOutputStream fostream=null;
									try {
										// Named by the current millisecond, so two uploads in the
										// same millisecond share a file name.
										File myfile=new File(getUploadedFilePath()+"upl-"+System.currentTimeMillis());
										fostream=new FileOutputStream(myfile);
										// Starts after the header line's crlf and the blank line's
										// crlf and drops the final two bytes: a 100-byte piece
										// with endfound 40 writes bytes 44 to 97.
										fostream.write(divided[pesogrande], endfound+crlf.length*2, divided[pesogrande].length-endfound-3*crlf.length);
										// The list is replaced each time and holds at most one
										// file.
										uploadedFiles=new ArrayList<File>();
										uploadedFiles.add(myfile);
									} catch (Exception ex) {
										ex.printStackTrace();
									} finally{
										try{ fostream.close(); } catch(Exception e1){}; 
									}
								}
							}
						}
						buffer=null;
						divided=null;
					}
				}
			}
			if (smallFootprint)
				System.gc();
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
	}
	
	
	protected HashMap<String,String> getAllRequestParameters(){
		return propertyHashmap;
	}
	
	protected String getRequestURI(){
		return currentURI;
	}
	
	protected abstract Object requestProcess() throws Exception;
	
	
	/**
	 * Cuts source at each occurrence of byteseq, up to maxsplit, and excludes the separators:
	 * "x|y|z" split on "|" gives "x", "y" and "z".
	 */
	private byte[][] byteSplit(byte[] source,byte[] byteseq,int maxsplit,	boolean eliminateTail,boolean eliminateHead,int maxtailEliminate,int maxheadEliminate){
		List<Integer> arrl=new ArrayList<Integer>();
		int splitten=0;
		int match;
		byte eliminatingByte=byteseq[0];
		// The bound stops before the last byteseq.length start positions, so a separator ending at
		// the final byte is not found.
		for (int i=0;(i<source.length-byteseq.length)&&(splitten<maxsplit);i++){
			if (source[i]==byteseq[0]){
				match=1;
				for (int j=1;j<byteseq.length&&match==j;j++)
					if (source[i+j]==byteseq[j])
						match++;
				if (match==byteseq.length){
					// Stores the index just past the match and jumps over it so that matches never
					// overlap.
					arrl.add(new Integer(i+byteseq.length));
					i=i+byteseq.length-1;
					splitten++;
				}
			} 
		}
		byte[][] nr;
		if (arrl.size()>0){
			nr=new byte[arrl.size()+1][];
			int startidx=0;
			int endidx=0;
			for (int i=0;i<=arrl.size();i++){
				startidx=endidx;
				int nustartidx=startidx;
				if (eliminateHead)
					for (int j=startidx;j<startidx+maxheadEliminate && nustartidx==j;j++)
						if (source[j]==eliminatingByte)																							//Posso creare array vuoti, nr in posizioni non piene e' null
							nustartidx++;
				// The last piece runs to the end of source; the others end where their separator
				// starts.
				endidx=i==arrl.size()?source.length:arrl.get(i);   // endindex relativo allo splittato a seconda del pattern di ricerca
				int setendidx=i==arrl.size()?endidx:endidx-byteseq.length;	
				int nuendidx=setendidx;
				if (eliminateTail)
					for (int j=setendidx-1;j>=setendidx-maxtailEliminate && nuendidx==j+1;j--)
						if (source[j]==eliminatingByte)																							//Posso creare array vuoti, nr in posizioni non piene e' null
							nuendidx--;
				int lng=nuendidx-nustartidx;
				// A piece left empty after trimming is stored as null, so callers must expect null
				// entries.
				if (lng>0){
					nr[i]=new byte[lng];
					arraycopy(source, nustartidx, nr[i], 0, lng);
				}else{
					nr[i]=null;
				}
			}			
		}else{
			// With no separator found, the result is a single copy of the whole source.
			nr=new byte[1][source.length];
			arraycopy(source, 0, nr[0], 0, source.length);
		}
	    return nr;
	}
	
	private void arraycopy(byte[] source,int srcoffset,byte[] dst,int dstoffset,int length){
		for (int i=0;i<length;i++){
			dst[i+dstoffset]=source[i+srcoffset];
		}
	}
	
	private void printbytes(byte[] source,int cols,boolean ascii){
		for (int i=0,j=0;i<source.length;i++,j=(j+1)%cols){
			if (j==0)
				System.out.println("");
			if (ascii){
				int charbyte=source[i] & 0xFF; //mask
				System.out.print(String.format("%02x(%c) ", source[i],(char)(charbyte>31&&charbyte<127?charbyte:'.')));
			}else
				System.out.print(String.format("%02x ", source[i]));
		}
	}
	
	/**
	 * Returns where the first run of lookup at or after offset begins, or -1: "abcab" searched for
	 * "ca" from 0 returns 2.
	 */
	private int bytelookup(byte[] source,int offset,byte[] lookup){
		int match=0;
		int j=0;
		for (j=offset;j<source.length&&match<lookup.length;j++){
			if (source[j]==lookup[match])
				match++;
			else
				match=0;
		}
		if (match==lookup.length)
			return j-match;
		else
			return -1;
	}
	
	private int reversebytelookup(byte[] source,int offset,int maxrollback,byte[] lookup){
		int match=0;
		int j=0;
		byte[] revlook=reversearray(lookup);
		for (j=offset;j>=offset-maxrollback&&match<revlook.length;j--){
			if (source[j]==revlook[match])
				match++;
			else
				match=0;
		}
		if (match==revlook.length)
			return j-match;
		else
			return -1;
	}
	
	private byte[] reversearray(byte[] arr){
		byte[] reval=new byte[arr.length];
		int j=arr.length-1;
		int i=0;
		for (;j>=0;j--,i++)
		{
			reval[i]=arr[j];
		}
		return reval;
	}
	
	/**
	 * 
	 * @param maxs
	 * @return  if maxs is empty or all maxs[x].length is zero then return 0
	 * 
	 */
	private int maxlookup(byte[][] maxs){
		// A null at the current best index is replaced by any later entry, so the longest non-null
		// piece wins, with ties going to the earliest.
		int maxidx=0;
		for (int i=0;i<maxs.length;i++){
			if (maxs[maxidx]==null||(maxs[maxidx].length<maxs[i].length))
				maxidx=i;
		}
		return maxidx;
	}
	
	/**
	 * Sets the maximum accepted length for Content-Length: (incl.) (default : 1048576 bytes) <BR/>
	 * overridable in runtime!
	 * @param maxbytelen : maximum accepted bytes for Content-Length
	 */
	public void setMaximumAcceptedLength(long maxbytelen){
		 maxacclen=maxbytelen;
	}
	
	/**
	 * Returns current value for maximum accepted Content-Length
	 * @return current maximum accepted Content-Length value
	 */
	public long getMaximumAcceptedLength(){
		 if (maxacclen<=0)
			 return 1048576;
		 else
			 return maxacclen;
	}
	
}
