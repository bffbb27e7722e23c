/*
 * Finds a user's Microsoft Graph drive and deletes drive items over plain HTTP. Each lookup
 * filters Graph users by mail, then by userPrincipalName, then by the user name that UtilService
 * holds for that email, and passes the first id found to getDrive. That call is repeated with
 * 10-second pauses. A 401 from Graph makes a lookup wait 90 seconds and start again from the top,
 * and other failures are logged and end as null. deleteFile does not use the Graph client; it
 * returns the HTTP status it got, or 0.
 */
package com.pg.controller;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.pg.service.UtilService;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring component grouping the Graph drive helpers; every method here gets its client or HTTP
 * connection per call and keeps no state of its own.
 */
@Component
@Service
public class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge {

	private static final Logger logger = LogManager.getLogger(CloudBackupController.class);

	/**
	 * Supplies the stored user record used as the last fallback when neither Graph filter matches
	 * the email.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Returns the drive id for the email, or null. Unlike the other two lookups, the stored-user
	 * fallback is keyed by this cloud's id rather than the fixed value 1.
	 */
	private String getDriveIdForUser(Cloud cloud, String emailId) {
		Drive drive = null;

		try {

			GraphServiceClient<Request> graphClient = getGraphClient();

			// single quotes are doubled so the value stays an OData string literal
			List<Option> requestOptions = new ArrayList<Option>();
			// A null email becomes the text "null" through String.valueOf, so the filter still
			// builds; top(1) asks for at most one user.
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			// With top(1) the loop sees zero or one user; if the page is empty userId stays "" and
			// the next filter is tried.
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			// Second pass for accounts where the address is the sign-in name but the mail
			// attribute is unset or different.
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}

			if (StringUtils.isEmpty(userId)) {
				// Third pass: the stored user's name, which may differ from the email, is tried as
				// the userPrincipalName.
				User user = this.utilService.getUserDetailsForEmail(cloud.getCloudId(), emailId);

				if (user != null) {
					requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(user.getUserName()).replace("'", "''") + "'"));
					iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
					}
				}

			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

			// If every pass missed, userId is still "" here and is passed to getDrive as it is.
			int retryDrive = 0;
			// Repeats while the drive comes back null. The 10-second sleep runs after every call,
			// so even a first-try success takes 10 seconds.
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10000);
			} while (retryDrive < 5 && drive == null ? true : drive == null);

			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive.id;
			}

			return null;
		} catch (GraphServiceException e) {
			// Graph errors from any of the filter queries or the drive call land here, not only
			// token problems.
			logger.error(" ... error trying to get token ..." + e.getResponseCode());

			// On 401 the thread sleeps 90 seconds and reruns the whole lookup, all three filters
			// included; an interrupt during that sleep returns null.
			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					return getDriveIdForUser(cloud, emailId);
				} catch (InterruptedException e1) {
					return null;
				}
			}

			// A 404 is only logged and, like every other status, ends in null.
			if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
			return null;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}

	}

	/**
	 * Single Graph call for the user's drive; exceptions go to the caller's catch blocks.
	 */
	private Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
		Drive drive = graphClient.users(userId).drive().buildRequest().get();
		return drive;
	}

	/**
	 * Same lookup as the String version, but returns the Drive itself so callers can read its
	 * quota. On every failure path it returns the local drive, which is still null. The
	 * stored-user fallback always uses 1 as the cloud id.
	 */
	private Drive getDriveIdForUser(String emailId) {
		Drive drive = null;

		try {

			GraphServiceClient<Request> graphClient = getGraphClient();

			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}

			if (StringUtils.isEmpty(userId)) {
				User user = this.utilService.getUserDetailsForEmail(1, emailId);

				if (user != null) {
					requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(user.getUserName()).replace("'", "''") + "'"));
					iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
					}
				}

			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

			int retryDrive = 0;
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10000);
			} while (retryDrive < 5 && drive == null ? true : drive == null);

			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive;
			}

			return drive;
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());

			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					// After a 401 the retried lookup's result is returned as it is.
					return getDriveIdForUser(emailId);
				} catch (InterruptedException e1) {
					return drive;
				}
			}

			if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
			return drive;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return drive;
		}

	}

	/**
	 * Used percent is 100 minus the remaining share. For total 1000 and remaining 250:
	 * 250/1000*100 = 25, so 75 is returned. Double division means a total of 0 gives an infinite
	 * or NaN result rather than an exception.
	 */
	private double getUsedPercentage(Drive theDrive) {
		long remaining = theDrive.quota.remaining;
		long total = theDrive.quota.total;
		double percentage = ((double) remaining / (double) total) * 100;
		double usedPercent = 100 - percentage;
		return usedPercent;

	}

	/**
	 * Base64-encodes the string's bytes in the platform default charset; for "ab" the result is
	 * "YWI=". If the encoding step throws, the input is returned unchanged. A null value is not
	 * caught.
	 */
	protected String encodeBase64UTFString(String value) {
		String encodedString = value;
		try {
			encodedString = new String(Base64.encodeBase64(value.getBytes()), "UTF-8");

		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);

		}
		return encodedString;
	}

	/**
	 * Sends DELETE to the Graph drive item URL and returns the HTTP status, for example 204. It
	 * returns 0 when any exception occurs before a response is read.
	 */
	private static int deleteFile(String driveId, String itemId) {

		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + itemId;

		logger.debug("...delete url...." + fileUrl);
		int responseCode = 0;
		try {
			// The HTTP client comes from Graph.getInstance() rather than the GraphServiceClient
			// used by the lookups.
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();

			/*
			 * Create the delete request and make a call
			 */
			Request request = new Request.Builder().url(fileUrl).delete().build();
			Call call = okHttpClient.newCall(request);
			Response response = call.execute();

			// The status is returned as it is, so callers must tell success from failure codes
			// themselves; no exception is thrown for an error status.
			responseCode = response.code();

			logger.debug("...deleted usinggraph...." + responseCode);

			// Close response
			response.close();

		} catch (GraphServiceException e) {
			logger.error("GraphServiceException....", e);
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}

		return responseCode;
	}

	/**
	 * Third copy of the email-to-drive-id lookup. It behaves like the String version above except
	 * that the stored-user fallback uses cloud id 1.
	 */
	private String getDriveIdForUserMailId(String emailId) {
		Drive drive = null;

		try {

			GraphServiceClient<Request> graphClient = getGraphClient();

			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}

			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<Option>();
				requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}

			if (StringUtils.isEmpty(userId)) {
				User user = this.utilService.getUserDetailsForEmail(1, emailId);

				if (user != null) {
					requestOptions = new ArrayList<Option>();
					requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + String.valueOf(user.getUserName()).replace("'", "''") + "'"));
					iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
					for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
						logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
						userId = userObj.id;
					}
				}

			}

			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);

			int retryDrive = 0;
			do {
				drive = getDrive(graphClient, userId);
				retryDrive++;
				logger.debug(retryDrive + "....drive for user...." + drive);
				Thread.sleep(10000);
			} while (retryDrive < 5 && drive == null ? true : drive == null);

			if (drive != null) {
				logger.debug(emailId + "....drive id for user ... " + drive.id);
				return drive.id;
			}

			return null;
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());

			if (e.getResponseCode() == 401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					// The 401 retry calls this same method, so it keeps the fixed cloud id 1 on
					// every pass.
					return getDriveIdForUserMailId(emailId);
				} catch (InterruptedException e1) {
					return null;
				}
			}

			if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + emailId);
			}
			return null;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}

	}

}
