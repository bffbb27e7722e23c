/*
 * Connects the backup engine's storage bridge to Microsoft 365. Batch, drive-file, restore-event
 * and failed-file queries pass straight through to UtilService and UploadService. The static
 * helpers fetch mail, contacts and contact photos over Graph, get an EWS token and build an EWS
 * service. All Graph access uses a client-secret credential from PCHelperConstant, so every call
 * is made with application identity rather than as a signed-in user. Whenever a proxy host is set
 * and the proxy port is not zero, both the token request and the Graph traffic go through that
 * proxy.
 */
package com.pg.controller;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.UploadStatus;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Service
public class CloudBackupController extends BaseController
		implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge {
	/**
	 * Static, so both the static download and token helpers and the instance methods can log
	 * through it.
	 */
	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);

	/**
	 * Injected by Spring; addFailedFiles and getFailedFiles rely on it being set before they are
	 * called.
	 */
	@Autowired
	private UploadService uploadService;

	/**
	 * Backs every batch, drive-file and restore-event query below; several of those overrides do
	 * not pass cloudId on.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Downloads a contact photo, stores it under its MD5 name and returns "md5~~fsPath".
	 */
	private static String downloadPhoto(String accessToken, String attachId, String attachname, String userId,
			String msgId, String filePath, String cloudName) {
		// The contact id arrives as msgId; the request gets its authorization from the token
		// provider built into getOkHttpClient's client, not from an explicit header.
		String downloadurl = "https://graph.microsoft.com/v1.0/users/" + userId + "/contacts/" + msgId + "/photo/$value";
		// Returned unchanged when a ClientProtocolException or IOException escapes the outer try
		// before the checksum name is assigned.
		String downloadedName = "";
		try {

			OkHttpClient okHttpClient = getOkHttpClient();
			HttpUrl.Builder httpBuilder = HttpUrl.parse(downloadurl).newBuilder();
			Request request = new Request.Builder().url(httpBuilder.build()).build();
			Response response = okHttpClient.newCall(request).execute();
			InputStream inputStream = response.body().byteStream();
			response.code();
			// The photo is first written under attachname, then renamed to its checksum once it is
			// complete.
			String fullpath = filePath + "/" + attachname;
			logger.debug("... file PAth...." + fullpath);

			// Creating missing directories first keeps createNewFile from failing on a fresh
			// filePath.
			File parent = new File(filePath);
			if (!parent.exists())
				parent.mkdirs();
			File file = new File(fullpath);
			file.createNewFile();
			// The body is streamed in 4096-byte chunks, so the whole photo is never held in
			// memory.
			byte[] b = new byte[4096];
			MessageDigest md = null;
		    try {
				md = MessageDigest.getInstance("MD5");
			} 
			
			catch (NoSuchAlgorithmException e) {
			}
			// On FileNotFoundException or IOException the partial file is deleted; the finally
			// block closes the response stream on every path.
			try (FileOutputStream outstream = new FileOutputStream(file);) {
				int buff = -1;
				while ((buff = inputStream.read(b)) != -1) {
					outstream.write(b, 0, buff);
					  md.update(b, 0, buff);
				}
				logger.error(file.getAbsolutePath()
						+ "  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "
						+ getSizeinMb(file.length()));
			} catch (FileNotFoundException e) {
				logger.error("Exception", e);
				file.delete();
			} catch (IOException e) {
				logger.error("Exception", e);
				file.delete();
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Transfering File From Stream :" + e.getMessage());
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			// Closing the response after the body is drained returns the connection to OkHttp's
			// pool.
			response.close();

			// The checksum is taken from the finished file on disk, after the output stream is
			// closed, so two identical photos end up with the same name.
			String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(file);
			File chunkFile = new File(filePath+"/" +uploadedFileMd5Checksum);
			logger.debug(attachname + "....renamechunk...." + uploadedFileMd5Checksum);
			file.renameTo(chunkFile);
			
			downloadedName = uploadedFileMd5Checksum;
			String fsPath = getFsPath(downloadedName);

			String indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia"
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			logger.debug("...indexpat..." + indexPath);
			try {
				// For a checksum X and an fsPath P the caller gets "X~~P" and can split on "~~" to
				// recover both parts.
				downloadedName = downloadedName + "~~" + fsPath;
				logger.debug(" end of move file to search path" + downloadedName);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error(" Error trying to create index file ....... " + e.getMessage());
			}
		} catch (ClientProtocolException e) {
			logger.error("Exception", e);
		} catch (IOException e) {
			logger.error("Exception", e);
		}

		return downloadedName;

	}

	/**
	 * Fetches the raw MIME content of one message through the Graph SDK. On a Graph service error
	 * or any other exception it returns null. On a ClientException it waits and retries once, and
	 * because that retry sits inside the catch block, any failure it raises propagates to the
	 * caller.
	 */
	private InputStream downloadMail(String userId, String msgId) {
		// A new Graph client, and so a new credential, is built on every call.
		GraphServiceClient<Request> graphClient = getGraphClient();
		InputStream inputStream = null;

		try {

			inputStream = graphClient.users(userId).messages(msgId).content().buildRequest()

					.get();

		} catch (GraphServiceException e) {
			logger.error("..codeerrror..." + e.getResponseCode());
			// On status 429 the response headers are only logged; no retry is made and null is
			// returned.
			if (e.getResponseCode() == 429) {
				List<String> responseHeaders = e.getResponseHeaders();
				for (String responseHeader : responseHeaders) {
					logger.debug(responseHeader + "...response hearder....");
				}
			}

		} catch (ClientException cli) {
			logger.debug("...client exception  wait for 5 sec and retry... ");
			sleep5sec();
			inputStream = getGraphClient().users(userId).messages(msgId).content().buildRequest().get();

		} catch (Exception e) {
			 e.printStackTrace();
			logger.error(".....exception trying to download email...."+e.getMessage());
			
		}

		return inputStream;
	}

	/**
	 * Uses Apache HttpClient with an explicit bearer token instead of the Graph SDK. The entity
	 * stream is returned whatever the status code, so an error body comes back like content. Null
	 * is returned only when execute or reading the entity throws.
	 */
	private static InputStream downloadMail(String accessToken, String userId, String msgId) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/" + userId + "/messages/" + msgId + "/$value";
		InputStream inputStream = null;
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();

		try {

			HttpResponse result = (HttpResponse) httpclient.execute(httpGet);
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug(" Response status code: " + responseCode);

			inputStream = result.getEntity().getContent();
			System.out.println("...." + inputStream);

		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return inputStream;
	}

	/**
	 * Reads one contact with the token-carrying OkHttp client. It returns null if the request or
	 * the read throws; the status code is logged but not checked.
	 */
	private static InputStream downloadContact(String accessToken, String userId, String contactId) {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/" + userId + "/contacts/" + contactId + "/$value";
		InputStream inputStream = null;
		try {

			OkHttpClient okHttpClient = getOkHttpClient();
			HttpUrl.Builder httpBuilder = HttpUrl.parse(downloadurl).newBuilder();
			Request request = new Request.Builder().url(httpBuilder.build()).build();
			Response response = okHttpClient.newCall(request).execute();
			// buffered so the content stays readable after the response is closed
			inputStream = new ByteArrayInputStream(response.body().bytes());
			int responseCode = response.code();

			response.close();

			logger.debug(" Response status code: " + responseCode);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return inputStream;
	}

	@Override
	public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> fileProperties, InputStream buffer) {
		
		// The status is keyed by the "messageID" property, so that value must be a String or the
		// cast throws ClassCastException.
		UploadStatus status = new UploadStatus((String) fileProperties.get("messageID"), true, 0, 0L);

		CompletableFuture<UploadStatus> statusWhenDone = new CompletableFuture<UploadStatus>();
		// uploadAsync receives only the status and fileProperties and returns its result directly,
		// so the upload finishes on the calling thread before this method returns.
		UploadStatus newStatus = uploadAsync(status, (Map) fileProperties);
		// The future is completed before it is handed back, so a caller's get or join returns at
		// once.
		statusWhenDone.complete(newStatus);
		return statusWhenDone;

	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList(int cloudId) {
		return utilService.getDriveFileInfoList();
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		utilService.deleteBatchFromOdServer(id, policyName);

	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName) {
		return utilService.getODBBatchList(policyName);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return utilService.getDriveFileInfoFromListForBatchId(batchId);
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		return utilService.getMailBatchList(cloudId, policyName);
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
		return utilService.getRestoreEventsList(cloudId, policyName);
	}

	@Override
	public long getTotalFilesCountByBatchId(int cloudId, String batchId) {
		return utilService.getTotalFilesCountByBatchId(batchId);
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return utilService.getOneDriveFileInfoFromListForBatchId(cloudId, batchId);
	}

	/**
	 * Being static synchronized, only one EWS token request runs at a time across all instances.
	 * Each call makes a two-thread pool for ADAL's asynchronous acquire and waits up to 30
	 * seconds. On any failure it sleeps 5 seconds and calls itself again while still holding the
	 * lock, which is allowed because the lock is reentrant. This repeats until a token arrives or
	 * the retry itself throws.
	 */
	public static synchronized String getEWSAccesToken12(EWSAppSetting ewsAppSetting) {

		String accessToken = "";
		try {

			long startTime = System.currentTimeMillis();
			ExecutorService es = Executors.newFixedThreadPool(2);

			// The authority is the tenant-specific login endpoint; the false argument turns off
			// ADAL's authority validation.
			AuthenticationContext context = new AuthenticationContext(
					"https://login.microsoftonline.com/" + ewsAppSetting.getTenantId(), false, es);

			AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				@Override
				public void onSuccess(AuthenticationResult result) {
					logger.debug("received token");

				}

				@Override
				public void onFailure(Throwable exc) {
					throw new RuntimeException(exc);

				}
			};
			logger.debug("requesting token..val");

			Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
					new ClientCredential(ewsAppSetting.getClientId(),
							ewsAppSetting.getClientSecretKey()),
					callback);
			logger.debug("requesting token..val1");

			// A timeout, interruption or authentication failure surfaces here as an exception and
			// leads to the sleep-and-retry path below.
			AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();

		}

		catch (Exception e) {
			 e.printStackTrace();
			logger.error("Exception", e);
			logger.debug(".....sleep for 5 secs.....");
			try {
				Thread.sleep(5000);
				accessToken = getEWSAccesToken12(ewsAppSetting);
			} catch (Exception e1) {
				 e1.printStackTrace();
			}
		}

		return accessToken;

	}

	/**
	 * Builds an EWS client for the Exchange 2010 SP2 schema. The bearer token goes into the
	 * request headers. senderAddr is used both as the anchor mailbox and as the impersonated
	 * principal, so requests are routed to that mailbox and act as it. If construction throws it
	 * returns null; if a later step throws it returns the partly configured service.
	 */
	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {
		ExchangeService service = null;
		try {

			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
			service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return service;

	}

	@Override
	public void addFailedFiles(DriveFileInfo item, String policyName) {
		uploadService.addFailedFiles(item, policyName);
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return uploadService.getFailedFiles(deviceUUID);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName, int limit) {
		// Same as the two-argument overload, except that limit is passed through to utilService.
		return utilService.getODBBatchList(policyName, limit);
	}

	/**
	 * Builds a fresh OkHttp client on every call, with a Graph token provider interceptor and the
	 * Graph default scope. The proxy branch is taken only when the host is non-empty and the port
	 * is not zero. In that case a host with port 0 falls back to a direct connection.
	 */
	public static OkHttpClient getOkHttpClient() {
		String authorityHost = "https://login.microsoftonline.com";
		OkHttpClient httpClient = null;

		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
			// OkHttp calls this only after a 407 challenge from the proxy. The username and
			// password are read from PCHelperConstant each time it runs, so a change in settings
			// takes effect on the next challenge.
			Authenticator proxyAuthenticator = new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					String credential = Credentials.basic(PCHelperConstant.getProxyUserName(),
							PCHelperConstant.getProxyPassword());
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				}
			};

			// ProxyOptions routes the credential's own token request through the proxy; the
			// java.net.Proxy set on OkHttp further down covers the Graph calls themselves.
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			// createDefault installs the authentication interceptor, and newBuilder keeps it while
			// adding the proxy and the proxy authenticator.
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator).build();
		} else {
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().build();
		}

		return httpClient;
	}

	/**
	 * Mirrors getOkHttpClient's credential and proxy choice but returns a Graph SDK client. In the
	 * proxy branch only the proxy host and port are applied to OkHttp; no proxy authenticator is
	 * set. Without a proxy the SDK builds its own default HTTP client from the auth provider.
	 */
	private GraphServiceClient<Request> getGraphClient() {
		String authorityHost = "https://login.microsoftonline.com";

		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {

			logger.debug("....using proxy latest......");
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost()
					+ "..pwd..." + PCHelperConstant.getProxyPort());

			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();

			clientOptions.setProxyOptions(proxyOptions);

			logger.debug("....using proxy latest before createDefault 2a with host latest");
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			OkHttpClient httpClient = null;

			Proxy proxy = null;
			proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);

			logger.debug("....using proxy latest before createDefault 3a");
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy).build();
			logger.debug("....using proxy latest before createDefault 4");

			// The same token provider is given to the builder and sits inside httpClient's
			// interceptor, so requests are authorized through either path.
			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();
			logger.debug("....using proxy latest before createDefault 5");
		} else {
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add("https://graph.microsoft.com/.default");

			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.buildClient();
		}

		return graphClient;
	}

}
