/*
 * Implements HTTP Digest authentication with qop "auth" and MD5 hashes, on top of a session
 * handler and an account source. Each challenge sent with a 401 stays in a shared list, keyed by
 * its opaque value, with a retry count, creation time and lock of its own. A client's answer is
 * matched to its challenge by opaque, checked for staleness, realm, nonce and qop, then verified
 * by recomputing the digest from the stored password, and replays are refused through a per-opaque
 * nonce-count map. On success the login is written into the session unless everRequire is set, so
 * later requests skip the header; the session handler and account source must be set before
 * authenticate, while the permission schema may stay null.
 */
package com.privodex.swas.auth.impl;

import com.privodex.swas.auth.AuthenticationLabel;
import com.privodex.swas.auth.AuthenticationSchema;
import com.privodex.swas.auth.AuthenticationUser;
import com.privodex.swas.auth.AuthenticationUserSource;
import com.privodex.swas.auth.PermissionSchema;
import com.privodex.swas.handlers.SessionHandler;
import com.privodex.swas.session.Session;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

public class AuthDigestAuthenticationSchema implements AuthenticationSchema {
	
	private PermissionSchema myPermissionSchema;
	private SessionHandler mySessionHandler;
	private AuthenticationUserSource myAuthenticationSource;
	
	/**
	 * Session parameter keys that hold a successful login's username and description; a session
	 * counts as logged in when the username key is present.
	 */
	private static final String AUTH_SESSIONUSERNAME = "_authz_name";
	private static final String AUTH_DESCRIPTIONLABEL = "_authz_descr";

	private static final String AUTH_OPAQUE = "_authz_opaque";

	/**
	 * When true, every request must carry a valid Digest answer and nothing is stored in the
	 * session.
	 */
	private boolean everRequire;
	/**
	 * Outstanding challenges, guarded by wwwdatalock; each entry's own lock only serializes
	 * answers to that one challenge.
	 */
	private List<WWWAuthenticateData> wwwdata;
	/**
	 * Highest nonce count accepted for each opaque value; an entry is removed together with its
	 * challenge.
	 */
	private Map<String,Long> lastNonceCount;
	private String realm;
	private Lock wwwdatalock;
	/**
	 * Age in milliseconds after which a challenge is refused and pruned.
	 */
	private long staleAfter;
	/**
	 * Limits both the failed answers per challenge and the stored failed-password count per
	 * account.
	 */
	private int maxRetries;
	private Random urand;
	private boolean debug;
	
	
	public AuthDigestAuthenticationSchema(String realm,boolean everRequireAuth,int maxRetries,long staleAfter){
		super();
		this.everRequire = everRequireAuth;
		this.realm = realm;
		this.wwwdatalock = new ReentrantLock();
		this.wwwdata = new ArrayList<WWWAuthenticateData>();
		this.lastNonceCount = new ConcurrentHashMap<String,Long>();
		this.maxRetries = maxRetries;
		this.staleAfter = staleAfter;
		this.urand = new SecureRandom();
		this.debug = false;
	}
	
	public void setDebug(boolean enab){
		debug = enab;
	}
	
	@Override
	public void setPermissionSchema(PermissionSchema pschema) {
		this.myPermissionSchema = pschema;
	}

	@Override
	public void setSessionHandler(SessionHandler shandler) {
		this.mySessionHandler = shandler;
	}
	
	@Override
	public void setAuthenticationUserSource(AuthenticationUserSource as){
		myAuthenticationSource = as;
	}

	/**
	 * Returns the user, or null after setting the response to 401 with a new or repeated
	 * challenge, or to 403.
	 */
	@Override
	public AuthenticationUser authenticate(HttpRequest request, HttpResponse response, HttpContext hc) {
		// A session always exists from here on, so login markers can be stored in it after a
		// successful answer.
		Session s = this.mySessionHandler.checkAndRetrieveSession(request, response, hc);
		if(s == null) {
			s = this.mySessionHandler.createSession(request, response, hc);
		}
		AuthenticationLabel al = this.getUserFromSession(s);
		if(al != null && !everRequire){
			log("authlabel is: " + al.getUsername());
			AuthenticationUser au = myAuthenticationSource.getAuthenticationUser(al.getUsername());
			if(myPermissionSchema != null && !myPermissionSchema.checkPermissions(request, au)){
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				return null;
			} else {
				return au;
			}
		} else { 
			log("authlabel is null or everRequire");
			Header x = request.getFirstHeader("Authorization");
			String authenticationString;
			AuthorizationHeader ah;
			if(x != null){
				authenticationString = x.getValue();
				ah = this.parseAuthorizationHeader(authenticationString);
				// A header that lacks any required Digest field is treated like no header at all,
				// and a fresh challenge is issued.
				if(ah == null)	{
					log("generating 1");
					this.putWWWAuthenticationDataInResponse(response,this.generateAuthenticationSession());
				} else {
					log("getting by Opaque");
					WWWAuthenticateData ad = this.getByOpaque(ah.getOpaque());
					
					// The opaque is not in the list, for example because the challenge was pruned
					// as stale or deleted, so a new challenge is issued.
					if(ad == null){
						log("generating on invalid opaque");
						this.putWWWAuthenticationDataInResponse(response,this.generateAuthenticationSession());
					} else {
						log("got by opaque: "+ad.getOpaque());
						// Holding this lock makes the retry count update and the nonce-count
						// check-then-put atomic for concurrent answers to the same challenge.
						ad.getLock().lock();
						try {
							int retries = ad.getRetries();
							long ctime = System.currentTimeMillis();
							long elapsedTimeMillisec = ctime - ad.getCreationTime();
							// The count is incremented only locally, to test the limit. With
							// maxRetries 3, a challenge that has already failed 3 times gives 4 >
							// 3 and is discarded on its next answer.
							retries ++;
							if(retries > maxRetries ||  elapsedTimeMillisec > staleAfter)
							{
								log("stale: "+ad.getOpaque());
								this.deleteWWWData(ad);
								this.putWWWAuthenticationDataInResponse(response,this.generateAuthenticationSession());
								return null;
							}
							log("not stale ... ");
							// A mismatch counts against this challenge, and the same challenge is
							// sent again.
							if(!ad.getRealm().equals(ah.getRealm()) 
								|| ! ad.getNonce().equals(ah.getNonce())
								|| ! ad.getQop().equals(ah.getQop()) )
							{
								log("auth error - invalid header ");
								ad.setRetries(ad.getRetries() + 1);
								this.putWWWAuthenticationDataInResponse(response, ad);
								return null;
							}
							// An unknown username counts against the challenge, because there is
							// no account to charge it to.
							AuthenticationUser au = myAuthenticationSource.getAuthenticationUser(ah.getUsername()); 
							if(au == null) {
								log("auth error - invalid username for qop");
								ad.setRetries(ad.getRetries() + 1);
								this.putWWWAuthenticationDataInResponse(response, ad);
								return null;
							}
							log("got user ... "+au.getUsername());
							// The challenge is discarded so the client cannot keep answering it
							// for a locked account.
							if(au.isLocked()){
								log("user already locked");
								deleteWWWData(ad);
								response.setStatusCode(HttpStatus.SC_FORBIDDEN);
								return null;
							} 
							// The account is locked before its password is checked. With
							// maxRetries 3 and three earlier wrong passwords, the fourth attempt
							// locks the account whatever password it sends.
							if(au.getRetrials() >= maxRetries){
								log("locking ... "+au.getUsername()+" on retrials");
								myAuthenticationSource.lockUser(au);
								deleteWWWData(ad);
								response.setStatusCode(HttpStatus.SC_FORBIDDEN); 
								return null;
							}
							log("hash calculation");
							// Digest qop=auth formula: HA1 uses the stored plaintext password, and
							// HA2 uses the method and URI of the actual request line, not the
							// header's uri field; nc and cnonce go into the hash exactly as the
							// client sent them.
							String ha1 = md5(au.getUsername()+":"+ad.getRealm()+":"+au.getPassword());
							String ha2 = md5(request.getRequestLine().getMethod()+":"+request.getRequestLine().getUri());
							String hash = md5(ha1+":"+ad.getNonce()+":"+ah.getNc()+":"+ah.getCnonce()+":"+ah.getQop()+":"+ha2);
							log(hash+" vs. "+ah.getResponse());
							// The comparison ignores case because md5 yields lowercase hex while
							// clients may send uppercase.
							if(! hash.equalsIgnoreCase(ah.getResponse())){
								log("wrong password");
								// A wrong password counts against the account rather than the
								// challenge, and the challenge is re-sent unchanged.
								myAuthenticationSource.updateRetrials(au, au.getRetrials() + 1);
								this.putWWWAuthenticationDataInResponse(response, ad);
								return null;
							}
							log("hash ok");
							// nc is hex, so "00000001" gives 1, and it must exceed the last value
							// accepted for this opaque. A value over 63 bits throws and ends up in
							// the catch below; because this check comes after the password check,
							// a replay does not raise the account's retrials.
							long nc = Long.parseLong(ah.getNc(), 16);
							Long lastNc = this.lastNonceCount.get(ad.getOpaque());
							if(lastNc != null && nc <= lastNc.longValue()){
								log("nonce count already used");
								this.putWWWAuthenticationDataInResponse(response, ad);
								return null;
							}
							this.lastNonceCount.put(ad.getOpaque(), Long.valueOf(nc));
							AuthenticationLabel nulabel = new AuthenticationLabel();
							nulabel.setDescription(au.getDescription());
							nulabel.setUsername(au.getUsername());
							log("putting session markers");
							// With everRequire nothing is stored, so every request has to present
							// the header again.
							if(! everRequire)
								this.putSessionMarkers(s, nulabel);
							// Success resets the failure count and records the time, session id
							// and source address.
							myAuthenticationSource.updateRetrials(au, 0);
							myAuthenticationSource.updateConnectionDate(au);
							myAuthenticationSource.updateLastSessionId(au, s.getSessionid());
							myAuthenticationSource.updateConnectionAddress(au, s.getSourceAddress());
							log("su session markers");
							// A permission refusal comes after the session markers are set, so the
							// login itself stays recorded.
							if(myPermissionSchema != null && !myPermissionSchema.checkPermissions(request, au)){
								log("wrong permissions");
								response.setStatusCode(HttpStatus.SC_FORBIDDEN);
								return null;
							}
							log("au is preshared: " + ((au != null)?au.getUsername():" nulloooo"));
							return au;
						} catch(Exception ex) {
							log("exception: "+ex.getMessage());
							ad.setRetries(ad.getRetries() + 1);
							this.putWWWAuthenticationDataInResponse(response, ad);
						} finally {
							if(ad != null)
								ad.getLock().unlock();
						}
					}
				}
			} else { 
				log("generating 2");
				this.putWWWAuthenticationDataInResponse(response,this.generateAuthenticationSession());
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the lowercase 32-digit hex MD5 of the string's default-charset bytes, padding each
	 * byte to two digits (0x0a gives "0a"). It returns null only if MD5 is unavailable.
	 */
	private String md5(String toHash) 
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(toHash.getBytes());
			byte[] mdbytes = md.digest();
			md.reset();
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<mdbytes.length; i++) {
				String hex=Integer.toHexString(0xff & mdbytes[i]);
		   	     if(hex.length()==1) hexString.append('0');
		   	     hexString.append(hex);
			}
			return hexString.toString();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void putSessionMarkers(Session s,AuthenticationLabel au) {
		s.setSessionParam(AUTH_SESSIONUSERNAME, au.getUsername());
		s.setSessionParam(AUTH_DESCRIPTIONLABEL, au.getDescription());
	}
	
	/**
	 * Returns null when the session has no username marker; the description may be null even when
	 * the username is set.
	 */
	private AuthenticationLabel getUserFromSession(Session s){
		AuthenticationLabel al = null;
		String username = (String) s.getSessionParam(AUTH_SESSIONUSERNAME);
		if(username != null) {
			al = new AuthenticationLabel();
			al.setUsername(username);
			al.setDescription((String) s.getSessionParam(AUTH_DESCRIPTIONLABEL));
		}
		return al;
	}
	
	// Each field of the Digest header must be present; returns null otherwise
	private AuthorizationHeader parseAuthorizationHeader(String authheader)
	{
		// Every pattern is wrapped in .* so fields may appear in any order; opaque, nonce and
		// response must be hex digits.
		Pattern p = Pattern.compile(".*opaque\\s*=\\s*\"([a-fA-F0-9]+)\".*");
		Matcher m = p.matcher(authheader);
		
		log("step 0");
		if(m.matches()){
			log("step 1");
			AuthorizationHeader ah = new AuthorizationHeader();
			ah.setOpaque(m.group(1));
			p = Pattern.compile(".*username\\s*=\\s*\"([\\w_\\-$£%&\\?\\*\\+\\#\\@\\.]+)\".*");
			m = p.matcher(authheader);
			if(m.matches()){
				log("step 2");
				ah.setUsername(m.group(1));
				// The allowed character set has no space, so a realm such as "My Realm" never
				// parses and every answer gets a fresh challenge.
				p = Pattern.compile(".*realm\\s*=\\s*\"([\\w_\\-$£%&\\?\\*\\+\\#@\\.]+)\".*");
				m = p.matcher(authheader);
				if(m.matches()){
					log("step 3");
					ah.setRealm(m.group(1));
					// The leading space or comma keeps this pattern from matching the tail of the
					// cnonce field.
					p = Pattern.compile(".*(\\s|,)nonce\\s*=\\s*\"([a-fA-F0-9]+)\".*");
					m = p.matcher(authheader);
					if(m.matches()){
						log("step 4");
						ah.setNonce(m.group(2));
						// nc is unquoted and ends at a space, a comma or the end of the header.
						p = Pattern.compile(".*nc\\s*=\\s*([a-fA-F0-9]+)(\\s|,|$).*");
						m = p.matcher(authheader);
						if(m.matches()){
							log("step 5");
							ah.setNc(m.group(1));
							p = Pattern.compile(".*uri\\s*=\\s*\"([\\/\\w_\\-$£%&\\?\\*\\+\\#@\\.=]+)\".*");
							m = p.matcher(authheader);
							if(m.matches()){
								log("step 6");
								ah.setUri(m.group(1));
								p = Pattern.compile(".*cnonce\\s*=\\s*\"([^\"]+)\".*");
								m = p.matcher(authheader);
								if(m.matches()){
									log("step 7");
									ah.setCnonce(m.group(1));
									p = Pattern.compile(".*response\\s*=\\s*\"([a-fA-F0-9]+)\".*");
									m = p.matcher(authheader);
									if(m.matches()){
										log("step 8");
										ah.setResponse(m.group(1));
										// qop is accepted either quoted or unquoted, and group 2
										// holds the value itself.
										p = Pattern.compile(".*qop\\s*=(\\s|\")*([a-zA-Z0-9\\-]+)(\\s|\")*.*");
										m = p.matcher(authheader);
										if(m.matches()){
											log("step 9");
											ah.setQop(m.group(2));
											return ah;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Callers hold the challenge's own lock when calling this, and this method takes the list lock
	 * second, which is the order used throughout.
	 */
	public void deleteWWWData(WWWAuthenticateData ad){
		this.wwwdatalock.lock();
		try {
			this.wwwdata.remove(ad);
			if(ad != null && ad.getOpaque() != null)
				this.lastNonceCount.remove(ad.getOpaque());
		}finally{
			this.wwwdatalock.unlock();
		}
	}
	
	/**
	 * A linear scan that may still return a stale entry; authenticate checks the entry's age
	 * itself.
	 */
	public WWWAuthenticateData getByOpaque(String opaque) {
		this.wwwdatalock.lock();
		try {
			for(WWWAuthenticateData ad : this.wwwdata){
				if(ad.getOpaque().equals(opaque))
					return ad;
			}
			return null;
		}finally {
			this.wwwdatalock.unlock();
		}
	}
	
	/**
	 * Also drops the challenges that have gone stale, with their nonce count history.
	 */
	public void addWWWAuthenticateData(WWWAuthenticateData ad) {
		// Pruning happens only here, so the list holds the challenges issued within about the last
		// staleAfter milliseconds plus any not yet pruned.
		this.wwwdatalock.lock();
		try {
			for(Iterator<WWWAuthenticateData> it = this.wwwdata.iterator(); it.hasNext();){
				WWWAuthenticateData old = it.next();
				if(System.currentTimeMillis() - old.getCreationTime() > staleAfter){
					it.remove();
					this.lastNonceCount.remove(old.getOpaque());
				}
			}
			this.wwwdata.add(ad);
		}finally {
			this.wwwdatalock.unlock();
		}	
	}
	
	
	/**
	 * The nonce is the first 13 hex digits of the SHA-1 of the difference of two random longs, and
	 * the opaque is the full 40-digit SHA-1 of another such difference. The challenge is
	 * registered before it is returned so that its answer can be found.
	 */
	public WWWAuthenticateData generateAuthenticationSession(){
		WWWAuthenticateData ad = new WWWAuthenticateData();
		long firstlong = this.urand.nextLong();
		long opaque1 = this.urand.nextLong();
		try {
			// Pauses 100 to 115 ms between draws, since the low four bits give 0 to 15; an
			// interruption restores the thread's interrupt flag.
			Thread.currentThread().sleep((urand.nextInt() & 0xF) + 100);
		}catch(InterruptedException ex){
			Thread.currentThread().interrupt();
		}
		long opaque2 = this.urand.nextLong();
		long seclong = this.urand.nextLong();
		if(firstlong < 0) firstlong = - firstlong;
		if(opaque2 < 0) opaque2 = - opaque2;
		ad.setNonce(sha1(Long.toHexString(firstlong - seclong)).substring(0,13));
		ad.setOpaque(sha1(Long.toHexString(opaque2 - opaque1)));
		ad.setRealm(this.realm);
		ad.setQop("auth");
		
		this.addWWWAuthenticateData(ad);
		return ad;
	}
	
	
	public void putWWWAuthenticationDataInResponse(HttpResponse res,WWWAuthenticateData ad){
		// addHeader appends rather than replaces, so each path calls this at most once per
		// response.
		res.addHeader("WWW-Authenticate", "Digest realm=\""+ad.getRealm()+"\", qop=\""+ad.getQop()+"\", nonce=\""+ad.getNonce()+"\", opaque=\""+ad.getOpaque()+"\"");
		res.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
	}
	
	/**
	 * Same hex encoding as md5, giving 40 lowercase digits, or null if SHA1 is unavailable.
	 */
	private String sha1(String toHash) 
	{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(toHash.getBytes());
			byte[] mdbytes = md.digest();
			md.reset();
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<mdbytes.length; i++) {
				String hex=Integer.toHexString(0xff & mdbytes[i]);
		   	     if(hex.length()==1) hexString.append('0');
		   	     hexString.append(hex);
			}
			return hexString.toString();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Prints only when debug is on, and the output includes computed digests and usernames.
	 */
	public void log(String message) {
		if(debug)
			System.out.println(message);
	}

}
