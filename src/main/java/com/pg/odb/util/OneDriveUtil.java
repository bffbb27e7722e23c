/*
 * Picks the numbered folder that each user's next upload goes into, keeps a running file count for
 * that folder, and hands the actual upload or delete to the upload services. There are three
 * upload paths: one uses a caller's access token through office365UploadService, one uses the
 * user's drive through Graph, and one uses a site's drive through Graph. All three share
 * userCountMap. Its entry is built by a setUserElement method on first use, bumped by a
 * setCountForUser and updateOdbCount pair on later uploads, lowered again when an upload fails,
 * and evicted by removeOldUser once the map holds more than 500 users. Static helpers build an
 * app-only Graph client from PCHelperConstant settings, with a proxy when one is configured. They
 * also resolve user ids and the drive named PB, creating a PB document library when it is missing.
 */
package com.pg.odb.util;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ListInfo;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;
import com.pg.service.RetryService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import net.jodah.failsafe.RetryPolicy;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * getInstance returns the one instance made in the static field through the private constructor,
 * so its services are whatever gets injected into that instance, for example through the two
 * public setters.
 */
public class OneDriveUtil {

    /**
     * Folder capacity limit. Once a folder's count reaches this value,
     * checkOneDriveStoragePathAndCount moves uploads to the next numbered folder. The same value
     * bypasses the call-frequency throttle in isODBCountApiCallReq.
     */
    private static final int MAX_FILE_COUNT = 4000;

    @Autowired
    private UtilService utilService;

    @Autowired
    private Office365UploadService office365UploadService;

    @Autowired
    private GraphUploadService graphUploadService;

    @Autowired
    private BackupOverViewDao backupOverViewDao;

    @Autowired
    private Office365Dao office365Dao;

    @Autowired
    private RetryService retryService;

    /**
     * Created eagerly when the class loads. Every static and instance path in this class shares
     * its userCountMap and userObjectMap.
     */
    private static OneDriveUtil singleton = new OneDriveUtil();

    private static Logger logger = LogManager.getLogger(OneDriveUtil.class);

    /**
     * Per-user cache of the current folder path, the running file count in it, and the time the
     * entry was built. The upload methods key it by actualUserName. Entries are mutated in place
     * through UserOdbElement setters.
     */
    Map<String, UserOdbElement> userCountMap = new ConcurrentHashMap<>();

    /**
     * One lock object per email id, used by the setCountForUser methods so that concurrent uploads
     * for the same mailbox refresh the remote count one at a time.
     */
    Map<String, Object> userObjectMap = new ConcurrentHashMap<>();

    private OneDriveUtil() {

    }

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    public void setOffice365UploadService(Office365UploadService office365UploadService) {
        this.office365UploadService = office365UploadService;
    }


    public static OneDriveUtil getInstance() {
        return singleton;
    }

    /**
     * Synchronized on the instance and re-checks the map, so two threads that both saw no entry
     * still build it only once. The search starts from the user's stored sync or backup path and
     * asks Graph how many children that folder has. While the folder is full, it steps to the next
     * folder. Example: stored "12" holding 4000 items gives "13"; if "13" holds 150, the entry
     * becomes (150, now, "13").
     */
    private synchronized void setUserElementUsingGraph(boolean isSync, String emailId, User user, String deviceUUID,
            String actualUserName) {
        logger.error("MAP-VAL................" + userCountMap + "...." + emailId);
        if (userCountMap.get(actualUserName) == null) {
            logger.debug("inside getUserElement nulll " + actualUserName);
            String lastCloudStoragePath = checkOneDriveStoragePath(user.getUserName(), isSync, user);
            int count = getCountOFFilesInFolderUsingGraph(emailId, deviceUUID, lastCloudStoragePath, user);
            logger.debug(".......folder count before assigning setuserElement..... " + count);
            // Each pass advances exactly one folder and asks Graph again. A missing folder counts
            // as 0, which ends the search at that new folder.
            while (count >= MAX_FILE_COUNT) {
                ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
                lastCloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, count);
                count = getCountOFFilesInFolderUsingGraph(emailId, deviceUUID, lastCloudStoragePath, user);
                if (count < MAX_FILE_COUNT)
                    break;
            }
            logger.debug(".......folder count after assigning setuserElement..... " + count + "......."
                    + lastCloudStoragePath);

            // The timestamp is the creation time. removeOldUser later compares it to evict the
            // oldest entry.
            UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
            userCountMap.put(actualUserName, userOdbElement);
        }
    }

    /**
     * Same search as setUserElementUsingGraph, but the counts come from the drive of the site
     * named siteName instead of the user's own drive.
     */
    private synchronized void setUserElementForSPUsingGraph(boolean isSync, User user, String deviceUUID,
            String actualUserName, String siteName) {
        logger.error("MAP-VAL................" + userCountMap + "...." + siteName);
        if (userCountMap.get(actualUserName) == null) {
            logger.debug("inside getUserElement nulll " + actualUserName);
            String lastCloudStoragePath = checkOneDriveStoragePath(user.getUserName(), isSync, user);
            int count = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, lastCloudStoragePath, user, siteName);
            logger.debug(".......folder count before assigning setuserElement..... " + count);
            while (count >= MAX_FILE_COUNT) {
                ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
                lastCloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, count);
                count = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, lastCloudStoragePath, user, siteName);
                if (count < MAX_FILE_COUNT)
                    break;
            }
            logger.debug(".......folder count after assigning setuserElement..... " + count + "......."
                    + lastCloudStoragePath);

            UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
            userCountMap.put(actualUserName, userOdbElement);
        }
    }

    /**
     * The emailId argument is overwritten before use. The address comes from the user record, and
     * a non-empty destOdbLoginId wins over odbLoginId, which wins over emailId. The item fetched
     * is the folder at root:/<device folder>/<path> of the drive. The method returns that folder's
     * direct child count, or 0 when Graph answers 404, when the request fails with another Graph
     * code, or when the item is not a folder.
     */
    public int getCountOFFilesInFolderUsingGraph(String emailId, String deviceUUID, String path, User user) {
        int countVal = 0;
        GraphServiceClient<Request> graphClient = getGraphClient();

        emailId = user.getEmailId();
        if (!StringUtils.isEmpty(user.getOdbLoginId())) {
            emailId = user.getOdbLoginId();
        }
        if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
            emailId = user.getDestOdbLoginId();
        }
        // A stored drive id is used as is. Otherwise it is resolved by address, and that lookup
        // returns an HTTP status code as text instead of an id when Graph fails.
        String driveId = user.getOdbDriveid();
        if (StringUtils.isEmpty(driveId)) {

            driveId = getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
        }

        String userNameToGetUrl = "";
        if (!StringUtils.isEmpty(deviceUUID)) {
            userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... " + userNameToGetUrl);
        }
        DriveItem item = null;
        try {
            // Example: drive id "d1", device folder "k3x9", path "1/5" requests
            // "/drives/d1/root:/k3x9/1/5".
            item = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameToGetUrl + "/" + path,
                    DriveItem.class).buildRequest().get();
        } catch (GraphServiceException e) {
            logger.error("....excep..." + e.getResponseCode());
            // Only 404 returns early here. Other Graph codes are logged and leave item null, which
            // also yields 0.
            if (e.getResponseCode() == HttpServletResponse.SC_NOT_FOUND)
                return 0;
        }
        if (item != null) {
            if (item.folder != null) {
                countVal = item.folder.childCount;
            }
        }

        return countVal;

    }

    /**
     * Counts children like getCountOFFilesInFolderUsingGraph, but the drive comes from the user's
     * stored id or, failing that, from the PB drive of the site named siteName. No login address
     * is involved.
     */
    public int getCountOFFilesInFolderForSPUsingGraph(String deviceUUID, String path, User user, String siteName) {
        int countVal = 0;
        GraphServiceClient<Request> graphClient = getGraphClient();
        String driveId = user.getOdbDriveid();
        if (StringUtils.isEmpty(driveId)) {

            driveId = getPBFolderItemIdForSPWithErrorCode(siteName);
        }

        String userNameToGetUrl = "";
        if (!StringUtils.isEmpty(deviceUUID)) {
            userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... " + userNameToGetUrl);
        }
        DriveItem item = null;
        try {
            item = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameToGetUrl + "/" + path,
                    DriveItem.class).buildRequest().get();
        } catch (GraphServiceException e) {
            logger.error("....excep..." + e.getResponseCode());
            if (e.getResponseCode() == HttpServletResponse.SC_NOT_FOUND)
                return 0;
        }
        if (item != null) {
            if (item.folder != null) {
                countVal = item.folder.childCount;
            }
        }

        return countVal;

    }

    // Derives a short base-36 folder name from the first 8 bytes of the device UUID's MD5 string
    private static String getUniqueODUserFolder(String deviceUUID) {
        // An empty or null device UUID gives an empty folder name, so the request path then has no
        // device segment.
        String convertedString = "";
        if (!StringUtils.isEmpty(deviceUUID)) {
            String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
            // getBytes uses the platform default charset, and getLong reads those first eight
            // bytes big-endian. A value with the top bit set is negative, and Long.toString then
            // puts a leading '-' on the base-36 text. The same UUID always maps to the same folder
            // name, which keeps uploads and counts pointed at one folder.
            Long folderNumber = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();

            convertedString = Long.toString(folderNumber, 36);
        }
        return convertedString;

    }

    /**
     * Builds a new client on every call. It uses client-credential (app-only) authentication with
     * the tenant id, client id and secret held by PCHelperConstant, and asks for the Graph
     * .default scope, which covers the application permissions already granted to the app. A proxy
     * is used only when both a host and a non-zero port are configured.
     */
    public static GraphServiceClient<Request> getGraphClient() {

        String authorityHost = "https://login.microsoftonline.com";
        logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());
        GraphServiceClient<Request> graphClient = null;
        // An empty host or a port of 0 selects the direct client. The library's default HTTP
        // client then makes both the token requests and the Graph calls.
        if (StringUtils.isEmpty(PCHelperConstant.getProxyHost()) || PCHelperConstant.getProxyPort() == 0) {
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();
            final List<String> scopes = new ArrayList<>();
            scopes.add("https://graph.microsoft.com/.default");

            TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
                    clientSecretCredential);

            graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).buildClient();
        } else {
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


            // The proxy is set on the credential too, so token requests to the authority host go
            // through it, not just the Graph calls.
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions).authorityHost(authorityHost)
                    .build();
            final List<String> scopes = new ArrayList<>();
            scopes.add("https://graph.microsoft.com/.default");

            TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
                    clientSecretCredential);
            OkHttpClient httpClient = null;

            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
            logger.debug("....using proxy latest before createDefault 3a");
            // createDefault returns an OkHttp client that already carries Graph's authentication
            // interceptor. newBuilder keeps that interceptor and adds only the java.net proxy, so
            // Graph requests are still signed.
            httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().proxy(proxy).build();
            logger.debug("....using proxy latest before createDefault 4");

            graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
                    .httpClient(httpClient).buildClient();
            logger.debug("....using proxy latest before createDefault 5");

        }
        return graphClient;
    }

    /**
     * Treats a drive as the PB drive when the text after the last '/' of its web URL equals "PB",
     * ignoring case. Example: ".../personal/a_b/PB" gives true and ".../Documents" gives false. A
     * trailing slash leaves an empty segment and gives false. A null URL raises an exception that
     * is caught, also giving false.
     */
    private static boolean isPBDrive(String webUrl) {
        boolean pbDrive = false;
        try {
            String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
            if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
                pbDrive = true;
            }
        } catch (Exception e) {
            logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
            pbDrive = false;
        }
        return pbDrive;
    }

    /**
     * Blocks the caller for 60 seconds. An interrupt is only logged, and catching
     * InterruptedException leaves the thread's interrupt flag cleared.
     */
    private static void sleep() {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e1) {
            logger.error("InterruptedException:" + e1);
        }
    }

    /**
     * Reads a retry policy row from retryService with fixed arguments and converts it into a
     * Failsafe RetryPolicy typed to String results.
     */
    private RetryPolicy<String> getRetryPolicy() {
        logger.debug("retryService:" + retryService);
        RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
        return retryService.valueOf(policyTable);
    }

    /**
     * Returns the id of the user's PB drive or, when a Graph call fails, the HTTP status code as
     * text (for example "403"), so callers always receive a string. The user is found by mail
     * first and by userPrincipalName second. Only the first page of that user's drives is
     * searched. If no PB drive is there, a PB library is created in the user's personal site and
     * the whole lookup runs again through a recursive call.
     */
    public static String getPBFolderItemIdWithErrorCode(String emailId) {
        String pbFolderItemId = "";
        try {
            GraphServiceClient<Request> graphClient = getGraphClient();
            java.util.List<Option> requestOptions = new java.util.ArrayList<Option>();
            requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataValue(emailId) + "'"));
            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

            String userId = "";
            // top(1) limits the page to at most one user, so this loop keeps that user's id or
            // leaves userId empty.
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            logger.debug("..userid  val$$$$..." + userId);
            // Accounts with no matching mail attribute fall back to a userPrincipalName match on
            // the same address.
            if (StringUtils.isEmpty(userId)) {
                requestOptions = new java.util.ArrayList<Option>();
                requestOptions.add(new QueryOption("$filter",
                        "userPrincipalName eq '" + escapeODataValue(emailId) + "'"));
                iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

                for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }

            }

            logger.debug("..userid after principalname val$$$$..." + userId);
            final UserRequestBuilder users = graphClient.users(userId);

            final DriveCollectionRequestBuilder drives = users.drives();
            final DriveCollectionRequest buildRequests = drives.buildRequest();

            final DriveCollectionPage DriveCollectionPages = buildRequests.get();
            // If several drives end in PB, the last one on the page wins.
            for (final Drive drive : DriveCollectionPages.getCurrentPage()) {

                if (isPBDrive(drive.webUrl)) {
                    pbFolderItemId = drive.id;
                }
            }
            if (!StringUtils.isEmpty(pbFolderItemId)) {
                return pbFolderItemId;
            } else {
                logger.debug(".....trytocreate pb for email...." + emailId);

                // Creates the library and then repeats the lookup with a new client, expecting the
                // new library to appear among the user's drives.
                createDriveInsideList(graphClient, emailId);
                return getPBFolderItemIdWithErrorCode(emailId);
            }

        } catch (GraphServiceException e) {
            e.printStackTrace();
            logger.debug(emailId + ".....driveid error code ...." + e.getResponseCode());
            pbFolderItemId = e.getResponseCode() + "";
            logger.error("error getting drive id for one drive upload", e);

        }

        return pbFolderItemId;
    }

    /**
     * Resolves a site by name and returns the id of its drive named PB, or the HTTP status code as
     * text when Graph fails. Every page of sites is read, and only sites whose web URL contains
     * "sites/" are kept, mapped from name to id. A duplicate site name keeps the last id seen.
     * When no PB drive exists, one is created in the site and the lookup repeats recursively.
     */
    public static String getPBFolderItemIdForSPWithErrorCode(String siteName) {
        String pbFolderItemId = "";
        try {
            GraphServiceClient<Request> graphClient = getGraphClient();
            SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest().get();
            List<Site> currentPageVal = null;
            SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
            Map<String, String> siteMap = new HashMap<String, String>();
            // The first page is fetched before the loop. Each pass records the page just processed
            // and fetches the next one when a next link exists. The loop stops when there is no
            // next link or when the page just processed was empty.
            do {
                currentPageVal = siteCollectionPage.getCurrentPage();
                for (Site site : siteCollectionPage.getCurrentPage()) {
                    if (!site.webUrl.contains("sites/"))
                        continue;
                    siteMap.put(site.name, site.id);
                }
                nextPage = siteCollectionPage.getNextPage();
                if (nextPage != null)
                    siteCollectionPage = nextPage.buildRequest().get();
            } while (currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);

            String siteId = "";
            // The name match ignores case. If several names match, whichever the HashMap iterates
            // last wins, and HashMap order is unspecified. With no match, siteId stays empty.
            for (Map.Entry<String, String> site : siteMap.entrySet()) {
                if (site.getKey().equalsIgnoreCase(siteName)) {
                    siteId = site.getValue();
                }
            }
            DriveCollectionPage driveCollectionPage = graphClient.sites(siteId).drives().buildRequest().get();
            for (Drive drive : driveCollectionPage.getCurrentPage()) {
                logger.debug("........drivename......." + drive.name);
                // Unlike the user variant, which checks the web URL, this match uses the drive's
                // display name.
                if ("PB".equalsIgnoreCase(drive.name)) {
                    pbFolderItemId = drive.id;
                }
            }

            if (StringUtils.isEmpty(pbFolderItemId)) {
                logger.debug(".....trytocreate pb for email...." + siteId);
                createDriveInsideSite(graphClient, siteId);
                return getPBFolderItemIdForSPWithErrorCode(siteName);
            } else {
                return pbFolderItemId;
            }



        } catch (GraphServiceException e) {
            e.printStackTrace();
            logger.debug(siteName + ".....driveid error code ...." + e.getResponseCode());
            pbFolderItemId = e.getResponseCode() + "";
            logger.error("error getting drive id for one drive upload", e);

        }

        return pbFolderItemId;
    }

    /**
     * Same lookup as the one-argument form, but it uses the caller's client for the user and drive
     * queries. After creating a missing library, it repeats through the one-argument overload,
     * which builds its own client.
     */
    public static String getPBFolderItemIdWithErrorCode(GraphServiceClient<Request> graphClient, String emailId) {
        String pbFolderItemId = "";
        try {
            java.util.List<Option> requestOptions = new java.util.ArrayList<Option>();
            requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataValue(emailId) + "'"));
            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

            String userId = "";
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            logger.debug("..userid is not there..." + userId);
            if (StringUtils.isEmpty(userId)) {
                requestOptions = new java.util.ArrayList<Option>();
                requestOptions.add(new QueryOption("$filter",
                        "userPrincipalName eq '" + escapeODataValue(emailId) + "'"));
                iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

                for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }

            }

            final UserRequestBuilder users = graphClient.users(userId);

            final DriveCollectionRequestBuilder drives = users.drives();
            final DriveCollectionRequest buildRequests = drives.buildRequest();

            final DriveCollectionPage DriveCollectionPages = buildRequests.get();
            for (final Drive drive : DriveCollectionPages.getCurrentPage()) {

                if (isPBDrive(drive.webUrl)) {
                    pbFolderItemId = drive.id;
                }
            }
            if (!StringUtils.isEmpty(pbFolderItemId)) {
                return pbFolderItemId;
            } else {
                logger.debug(".....trytocreate pb for email...." + emailId);

                createDriveInsideList(graphClient, emailId);
                return getPBFolderItemIdWithErrorCode(emailId);
            }

        } catch (GraphServiceException e) {
            logger.debug(".....driveid error code ...." + e.getResponseCode());
            pbFolderItemId = e.getResponseCode() + "";
            logger.error("error getting drive id for one drive upload", e);

        }

        return pbFolderItemId;
    }

    /**
     * Resolves a Graph user id by mail, then by userPrincipalName. It returns an empty string when
     * neither matches or when Graph fails. Unlike the drive lookups, it does not return an error
     * code.
     */
    public static String getUserIdFromAzure(String emailId) {
        String userIdFromAzure = "";
        try {
            GraphServiceClient<Request> graphClient = getGraphClient();
            java.util.List<Option> requestOptions = new java.util.ArrayList<Option>();
            requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataValue(emailId) + "'"));
            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

            String userId = "";
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            logger.debug("..userid  val$$$$..." + userId);
            if (StringUtils.isEmpty(userId)) {
                requestOptions = new java.util.ArrayList<Option>();
                requestOptions.add(new QueryOption("$filter",
                        "userPrincipalName eq '" + escapeODataValue(emailId) + "'"));
                iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

                for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }

            }

            logger.debug("..userid after principalname val$$$$..." + userId);
            userIdFromAzure = userId;
        } catch (GraphServiceException e) {
            e.printStackTrace();
            logger.debug(emailId + ".....driveid error code ...." + e.getResponseCode());

            userIdFromAzure = "";
            logger.error("error getting drive id for one drive upload", e);

        }

        return userIdFromAzure;
    }

    // Escapes single quotes so the value stays a single OData string literal
    private static String escapeODataValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    private static String getEmailId(String emailId) {
        String replacedEmailId = emailId.replace(".", "_");
        replacedEmailId = replacedEmailId.replace("@", "_");
        return replacedEmailId;
    }

    private static String getPersonalSiteId(String emailId, String sharePointUrl) {
        String spUrl = sharePointUrl;
        spUrl = spUrl.replaceAll("https://", "");
        spUrl = spUrl.replaceAll("/", "");
        final String personalEmailId = getEmailId(emailId);
        String personalSiteId = "";
        String siteUrl = "https://graph.microsoft.com/v1.0/sites/" + spUrl + ":/personal/" + personalEmailId;
        logger.debug("...siteurl...." + siteUrl);
        Request request1 = new Request.Builder().url(siteUrl).build();
        Call call1 = Graph.getInstance().getOkHttpClient().newCall(request1);
        try {
            Response response1 = call1.execute();
            logger.debug("...response code..." + response1.code());
            String bodyStr = response1.body().string();
            logger.debug("...." + bodyStr);
            final JSONObject jsonObject = new JSONObject(bodyStr);
            personalSiteId = (String) jsonObject.get("id");
            logger.debug(jsonObject.get("webUrl") + "...." + personalSiteId);
        } catch (IOException ee) {
            logger.error(sharePointUrl + "...unable to get site id..." + emailId);
        }
        return personalSiteId;

    }


    /**
     * Creates a document library named PB in the user's personal site so that the repeated drive
     * lookup in getPBFolderItemIdWithErrorCode can find a drive ending in PB. The site fetched
     * first is used only for the log line.
     */
    private static void createDriveInsideList(GraphServiceClient<Request> graphClient, String emailId) {

        String siteId = getPersonalSiteId(emailId, PCHelperConstant.getMSSharePointUrl());

        final Site site = graphClient.sites(siteId).buildRequest().get();
        logger.debug("..before creating.." + site.name + "...." + site.webUrl);
        final com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
        list.displayName = "PB";
        list.description = "MY Description";
        final ListInfo listInfo = new ListInfo();
        listInfo.template = "documentLibrary";
        list.list = listInfo;

        graphClient.sites(siteId).lists().buildRequest().post(list);
    }

    /**
     * Creates a document library named PB directly in the given site.
     * getPBFolderItemIdForSPWithErrorCode then finds it by drive name on its repeat lookup.
     */
    private static void createDriveInsideSite(GraphServiceClient<Request> graphClient, String siteId) {

        logger.debug("..before creating PB.....");
        final com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
        list.displayName = "PB";
        list.description = "MY Description";
        final ListInfo listInfo = new ListInfo();
        listInfo.template = "documentLibrary";
        list.list = listInfo;

        graphClient.sites(siteId).lists().buildRequest().post(list);
    }

    /**
     * Token-based counterpart of setUserElementUsingGraph. The folder counts come from
     * office365UploadService with the caller's token element. The same instance lock and map
     * re-check make sure the entry is built once.
     */
    private synchronized void setUserElement(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
            String emailId, User user, String deviceUUID, String actualUserName) {
        logger.error("MAP-VAL................" + userCountMap + "...." + emailId);
        if (userCountMap.get(actualUserName) == null) {
            logger.debug("inside getUserElement nulll " + actualUserName);
            String lastCloudStoragePath = checkOneDriveStoragePath(pciTokenElement.getUserName(), isSync, user);
            int count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID);
            logger.debug(".......folder count before assigning setuserElement..... " + count);
            while (count >= MAX_FILE_COUNT) {
                ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
                lastCloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, count);
                count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID);
                if (count < MAX_FILE_COUNT)
                    break;
            }
            logger.debug(".......folder count after assigning setuserElement..... " + count + "......."
                    + lastCloudStoragePath);

            UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
            userCountMap.put(actualUserName, userOdbElement);
        }
    }

    /**
     * Runs for every upload after the first. When the cached count is under MAX_FILE_COUNT, it
     * stores count + 1, where count is either a fresh remote count or the cached one. When the
     * cache is full, it checks the next folder. If that folder is empty or missing, or itself full
     * and advanced past, the entry restarts at count 1 in the new folder, and the path is
     * persisted. If the next folder already holds files, only the count is set to that number plus
     * one, and the stored path is left as it was.
     */
    private synchronized void updateOdbCount(boolean isSync, String userName, int count, String emailId,
            PciAuthorizationTokenElement pciTokenElement, String deviceUUID, String actualUserName) {
        if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
            ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
            String cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList,
                    userCountMap.get(actualUserName).getCount());
            int filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);
            logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...."
                    + filesInFoldercount);
            // A count of 0 covers both a folder that does not exist yet and one that could not be
            // read. Either way it is treated as a fresh folder to start in.
            if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
                while (filesInFoldercount >= MAX_FILE_COUNT) {
                    logger.error("...greater than 4000.....check here... " + emailId);
                    folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
                    cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
                    filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);
                    if (filesInFoldercount < MAX_FILE_COUNT)
                        break;
                }
                logger.debug(".......folder count after finding correct path..... " + cloudStoragePath
                        + ".....filescount...." + filesInFoldercount);
                // Starts at 1 because the file about to be uploaded is the first one counted in
                // the new folder.
                userCountMap.get(actualUserName).setCount(1);
                userCountMap.get(actualUserName).setPath(cloudStoragePath);

                // Saving the new path lets checkOneDriveStoragePath start from this folder the
                // next time the cache entry has to be rebuilt, for example after eviction.
                utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
                Collection<String> values = userCountMap.keySet();
                for (String user : values) {
                    logger.debug(".................users in memcached...." + user);
                }
            } else {
                userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
            }
        } else {
            userCountMap.get(actualUserName).setCount(count + 1);
        }
    }

    /**
     * Site-drive counterpart of updateOdbCount. The counts come from
     * getCountOFFilesInFolderForSPUsingGraph for the named site, and the rollover and persistence
     * rules are the same.
     */
    private synchronized void updateOdbCountForSPUsingGraph(boolean isSync, String userName, int count,
            String deviceUUID, String actualUserName, User user, String siteName) {
        if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
            ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
            String cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList,
                    userCountMap.get(actualUserName).getCount());
            int filesInFoldercount = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, cloudStoragePath, user,
                    siteName);
            logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...."
                    + filesInFoldercount);
            if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
                while (filesInFoldercount >= MAX_FILE_COUNT) {
                    logger.error("...greater than 4000.....check here... " + userName);
                    folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
                    cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
                    filesInFoldercount = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, cloudStoragePath, user,
                            siteName);
                    if (filesInFoldercount < MAX_FILE_COUNT)
                        break;
                }
                logger.debug(".......folder count after finding correct path..... " + cloudStoragePath
                        + ".....filescount...." + filesInFoldercount);
                userCountMap.get(actualUserName).setCount(1);
                userCountMap.get(actualUserName).setPath(cloudStoragePath);

                utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
            } else {
                userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
            }
        } else {
            userCountMap.get(actualUserName).setCount(count + 1);
        }
    }

    /**
     * User-drive Graph counterpart of updateOdbCount. The next folder is counted with
     * getCountOFFilesInFolderUsingGraph, and the count, path and persisted storage path follow the
     * same rules.
     */
    private synchronized void updateOdbCountUsingGraph(boolean isSync, String userName, int count, String emailId,
            String deviceUUID, String actualUserName, User user) {
        if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
            ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
            String cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList,
                    userCountMap.get(actualUserName).getCount());
            int filesInFoldercount = getCountOFFilesInFolderUsingGraph(emailId, deviceUUID, cloudStoragePath, user);
            logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...."
                    + filesInFoldercount);
            if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
                while (filesInFoldercount >= MAX_FILE_COUNT) {
                    logger.error("...greater than 4000.....check here... " + emailId);
                    folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
                    cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
                    filesInFoldercount = getCountOFFilesInFolderUsingGraph(emailId, deviceUUID, cloudStoragePath, user);
                    if (filesInFoldercount < MAX_FILE_COUNT)
                        break;
                }
                logger.debug(".......folder count after finding correct path..... " + cloudStoragePath
                        + ".....filescount...." + filesInFoldercount);
                userCountMap.get(actualUserName).setCount(1);
                userCountMap.get(actualUserName).setPath(cloudStoragePath);

                utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
            } else {
                userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
            }
        } else {
            userCountMap.get(actualUserName).setCount(count + 1);
        }
    }

    /**
     * Decides whether the next upload should refresh the folder count from the remote side. The
     * answer is yes when there is no cache entry, when the cached count has reached
     * MAX_FILE_COUNT, or when the count is an exact multiple of the configured call frequency.
     * Example with frequency 50: count 100 gives true and count 101 gives false. A frequency of 0
     * would throw ArithmeticException.
     */
    public boolean isODBCountApiCallReq(String userName) {
        boolean isODBCountApiCallReq = true;

        if (userCountMap.get(userName) != null) {
            if (userCountMap.get(userName).getCount() < MAX_FILE_COUNT) {
                if ((userCountMap.get(userName).getCount() % (PCHelperConstant.getODBCallFrequency())) != 0) {
                    isODBCountApiCallReq = false;
                }
            }
        }
        return isODBCountApiCallReq;
    }

    /**
     * Token-based upload. It validates the login address, builds or advances the cached folder
     * entry, uploads into that folder through office365UploadService, and copies the result fields
     * back onto fileStatusElement. Success is judged only by a non-empty encoded file name. On
     * failure, the count bumped for this file is taken back.
     */
    public FileStatusElement uploadToODB(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
            FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile,
            String deviceUUID, String actualUserName, String gateWayName, String uplodingFileName,
            boolean isChunkDeleteProcessStarted) {
        User user = utilService.getUserInfoByName(1, pciTokenElement.getUserName());
        String emailId = user.getOdbLoginId();
        boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
        // In muxed mode, a user without an odbLoginId is not uploaded. Status 204 is recorded as
        // the user's backup-target status, and the element returns marked as failed.
        if (muxedEnabled) {
            if (StringUtils.isEmpty(emailId)) {
                utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
                fileStatusElement.setUploadStatus(false);
                logger.debug("...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
                return fileStatusElement;
            }
        }
        if (StringUtils.isEmpty(emailId)) {
            emailId = user.getEmailId();
        }
        logger.debug("Email Id>>>>>" + emailId + "....user name:" + user.getUserName());
        // This decision is made before the entry is created or bumped, so it reflects the count
        // left by the previous upload.
        boolean isOdbApiCallRequired = isODBCountApiCallReq(emailId);
        if (userCountMap.get(actualUserName) == null) {
            setUserElement(pciTokenElement, isSync, emailId, user, deviceUUID, actualUserName);
        } else {
            setCountForUser(pciTokenElement, isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId,
                    deviceUUID, actualUserName);
        }
        logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired);

        // An entry exists at this point, because both branches above either create one or keep the
        // existing one.
        String userStoragepath = userCountMap.get(actualUserName).getPath();
        if (StringUtils.isEmpty(userStoragepath)) {
            if (isSync) {
                userStoragepath = user.getCloudSyncStoragePath();
            } else {
                userStoragepath = user.getCloudBkpStoragePath();
            }
            if (StringUtils.isEmpty(userStoragepath)) {
                // Folder "1" is the default when neither the cache nor the user record has a path,
                // matching checkOneDriveStoragePath.
                userStoragepath = "1";
            }
            logger.debug(
                    "....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);
        }

        logger.error(userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
                + userCountMap.get(actualUserName).getCount());
        FileStatusElement elementAfterUpload = office365UploadService.uploadFileToODB(pciTokenElement.getAccessToken(),
                pciTokenElement, encryptedFile, userStoragepath, deviceUUID, gateWayName, uplodingFileName,
                fileStatusElement, isChunkDeleteProcessStarted);

        String encodedFileName = elementAfterUpload.getEncodedFileName();
        fileStatusElement.setEncodedFileName(encodedFileName);
        fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
        if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
        logger.debug(" END OF next file ..... " + userStoragepath);

        fileStatusElement.setCloudStoragePath(userStoragepath);
        // Marked successful first, then downgraded just below when no encoded file name came back.
        fileStatusElement.setUploadStatus(true);
        if (StringUtils.isEmpty(encodedFileName)) {
            fileStatusElement.setUploadStatus(false);
            logger.debug("...failed case .. " + deviceUUID + "..." + actualUserName);
            if (userCountMap.get(actualUserName) != null) {
                logger.debug("...failed case .. " + deviceUUID + "..." + userCountMap.get(actualUserName).getCount());
                // Passing the current count makes decreOdbCount store count - 1, undoing the
                // increment made for this file.
                decreOdbCount(userCountMap.get(actualUserName).getCount(), actualUserName);
            }
        }

        // removeOldUser runs only once the map holds more than 500 users, and it removes at most
        // one entry per call.
        if (userCountMap.size() > 500) {
            removeOldUser();
        }
        return fileStatusElement;
    }

    /**
     * Graph counterpart of uploadToODB for a user's drive. The caller supplies the drive id and
     * both HTTP clients, and graphUploadService does the upload. Here the throttle check and the
     * cache both use the user's own user name.
     */
    public FileStatusElement uploadToODBUsingGraph(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
            FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile,
            String deviceUUID, User user, String gateWayName, String uplodingFileName, String driveId,
            GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {
        String emailId = user.getOdbLoginId();
        boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
        if (muxedEnabled) {
            if (StringUtils.isEmpty(emailId)) {
                utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
                fileStatusElement.setUploadStatus(false);
                logger.debug("...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
                return fileStatusElement;
            }
        }
        if (StringUtils.isEmpty(emailId)) {
            emailId = user.getEmailId();
        }
        String actualUserName = user.getUserName();
        logger.debug("Email Id>>>>>" + emailId + "....user name:" + user.getUserName());
        // Keyed by actualUserName, the same key the cache entry is stored under in this method.
        boolean isOdbApiCallRequired = isODBCountApiCallReq(actualUserName);
        if (userCountMap.get(actualUserName) == null) {
            setUserElementUsingGraph(isSync, emailId, user, deviceUUID, actualUserName);
        } else {
            setCountForUserUsingGraph(isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId, deviceUUID,
                    actualUserName, user);
        }
        logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired);

        String userStoragepath = userCountMap.get(actualUserName).getPath();
        if (StringUtils.isEmpty(userStoragepath)) {
            if (isSync) {
                userStoragepath = user.getCloudSyncStoragePath();
            } else {
                userStoragepath = user.getCloudBkpStoragePath();
            }
            if (StringUtils.isEmpty(userStoragepath)) {
                userStoragepath = "1";
            }
            logger.debug(
                    "....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);
        }

        logger.error(userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
                + userCountMap.get(actualUserName).getCount());

        FileStatusElement elementAfterUpload = graphUploadService.uploadFileToODB(pciTokenElement, encryptedFile,
                userStoragepath, deviceUUID, gateWayName, uplodingFileName, fileStatusElement, driveId, graphClient,
                okHttpClient);

        String encodedFileName = elementAfterUpload.getEncodedFileName();
        fileStatusElement.setEncodedFileName(encodedFileName);
        fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
        if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
        logger.debug(" END OF next file ..... " + userStoragepath);

        fileStatusElement.setCloudStoragePath(userStoragepath);
        fileStatusElement.setUploadStatus(true);
        if (StringUtils.isEmpty(encodedFileName)) {
            fileStatusElement.setUploadStatus(false);
            logger.debug("...failed case .. " + deviceUUID + "..." + actualUserName);
            if (userCountMap.get(actualUserName) != null) {
                logger.debug("...failed case .. " + deviceUUID + "..." + userCountMap.get(actualUserName).getCount());
                decreOdbCount(userCountMap.get(actualUserName).getCount(), actualUserName);
            }
        }

        if (userCountMap.size() > 500) {
            removeOldUser();
        }
        return fileStatusElement;
    }

    /**
     * Uploads straight to the given storagePath without reading or changing userCountMap. The user
     * record is fetched only for its email id and user name.
     */
    public FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement,
            File encryptedFile, String uplodingFileName, String driveId, String storagePath) {
        User user = utilService.getUserInfoByName(1, pciTokenElement.getUserName());
        String emailId = user.getEmailId();
        return graphUploadService.uploadToOneDriveUsingGraph(pciTokenElement,
                encryptedFile, uplodingFileName, emailId, user.getUserName(), storagePath);
    }

    /**
     * Stores the supplied count minus one, so callers pass the current count. Example: 37 becomes
     * 36. Nothing happens if the user was evicted in the meantime.
     */
    private synchronized void decreOdbCount(int count, String actualUserName) {
        if (userCountMap.get(actualUserName) != null) {
            userCountMap.get(actualUserName).setCount(count - 1);
        }
    }

    /**
     * Refreshes the remote count only when isOdbApiCallRequired is set, and then under the
     * per-email lock. Inside the lock the throttle is checked again, so when several threads queue
     * up, the first one refreshes and bumps the count, and the others usually find the refresh no
     * longer due. A remote count of 0 or less falls back to the cached count. The update itself is
     * synchronized on the instance.
     */
    private void setCountForUser(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String userName,
            boolean isOdbApiCallRequired, String emailId, String deviceUUID, String actualUserName) {
        // putIfAbsent keeps the first lock object if two threads race past containsKey, so both
        // then synchronize on the same object.
        if (!userObjectMap.containsKey(emailId)) {
            userObjectMap.putIfAbsent(emailId, new Object());
        }
        Object userLock = userObjectMap.get(emailId);
        int count = 0;
        logger.debug(userLock + "..... obj synchronized ....." + emailId);
        if (isOdbApiCallRequired) {
            synchronized (userLock) {

                if (isODBCountApiCallReq(emailId)) {
                    count = getCountOFFilesInFolder(pciTokenElement, userCountMap.get(actualUserName).getPath(),
                            deviceUUID);
                    if (count <= 0) {
                        count = userCountMap.get(actualUserName).getCount();
                    }
                    updateOdbCount(isSync, userName, count, emailId, pciTokenElement, deviceUUID, actualUserName);
                } else {
                    updateOdbCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId,
                            pciTokenElement, deviceUUID, actualUserName);
                }
            }
            logger.debug("INSID isOdbApiCallRequired.....");
        } else {
            updateOdbCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement,
                    deviceUUID, actualUserName);

        }
    }

    /**
     * Graph user-drive version of setCountForUser. It uses the same per-email lock and in-lock
     * recheck, and the refreshed count comes from getCountOFFilesInFolderUsingGraph.
     */
    private void setCountForUserUsingGraph(boolean isSync, String userName, boolean isOdbApiCallRequired,
            String emailId, String deviceUUID, String actualUserName, User user) {
        if (!userObjectMap.containsKey(emailId)) {
            userObjectMap.putIfAbsent(emailId, new Object());
        }
        Object userLock = userObjectMap.get(emailId);
        int count = 0;
        logger.debug(userLock + "..... obj synchronized ....." + emailId + "...odbcall required..." + isOdbApiCallRequired);
        if (isOdbApiCallRequired) {
            synchronized (userLock) {

                if (isODBCountApiCallReq(emailId)) {
                    count = getCountOFFilesInFolderUsingGraph(emailId, deviceUUID,
                            userCountMap.get(actualUserName).getPath(), user);
                    if (count <= 0) {
                        count = userCountMap.get(actualUserName).getCount();
                    }
                    updateOdbCountUsingGraph(isSync, userName, count, emailId, deviceUUID, actualUserName, user);
                } else {
                    updateOdbCountUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId,
                            deviceUUID, actualUserName, user);
                }
            }
            logger.debug("INSID isOdbApiCallRequired.....");
        } else {
            updateOdbCountUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, deviceUUID,
                    actualUserName, user);

        }
    }

    /**
     * Site-drive version of setCountForUser. It uses the same per-email lock and recheck, with
     * counts taken from the named site's PB drive.
     */
    private void setCountForUserForSPUsingGraph(boolean isSync, String userName, boolean isOdbApiCallRequired,
            String emailId, String deviceUUID, String actualUserName, User user, String siteName) {
        if (!userObjectMap.containsKey(emailId)) {
            userObjectMap.putIfAbsent(emailId, new Object());
        }
        Object userLock = userObjectMap.get(emailId);
        int count = 0;
        logger.debug(userLock + "..... obj synchronized ....." + emailId + "...odbcall required..." + isOdbApiCallRequired);
        if (isOdbApiCallRequired) {
            synchronized (userLock) {

                if (isODBCountApiCallReq(emailId)) {
                    count = getCountOFFilesInFolderForSPUsingGraph(deviceUUID,
                            userCountMap.get(actualUserName).getPath(), user, siteName);
                    if (count <= 0) {
                        count = userCountMap.get(actualUserName).getCount();
                    }
                    updateOdbCountForSPUsingGraph(isSync, userName, count, deviceUUID, actualUserName, user, siteName);
                } else {
                    updateOdbCountForSPUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(),
                            deviceUUID, actualUserName, user, siteName);
                }
            }
            logger.debug("INSID isOdbApiCallRequired.....");
        } else {
            updateOdbCountForSPUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(), deviceUUID,
                    actualUserName, user, siteName);

        }
    }

    // Drops the least recently added user once it has been inactive for more than five minutes
    private void removeOldUser() {

        // Takes a snapshot of each user's timestamp so the oldest entry can be picked while other
        // threads keep changing the concurrent map.
        Map<String, Long> userMap = new HashMap<>();
        for (Map.Entry<String, UserOdbElement> entry : userCountMap.entrySet()) {
            String key = entry.getKey();
            UserOdbElement userOdbElement = entry.getValue();
            userMap.put(key, userOdbElement.getTimeMillis());
        }

        // The map is never empty here, because callers run this only when it holds more than 500
        // entries. Collections.min would throw on an empty set.
        String userToBeRemoved = Collections.min(userMap.entrySet(), new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                return Long.compare(o1.getValue(), o2.getValue());
            }
        }).getKey();
        if (!StringUtils.isEmpty(userToBeRemoved)) {
            Long oldestTimeStamp = userMap.get(userToBeRemoved);
            int fiveMinsInactivePeriod = 300000;
            // Example: an entry built at time T is kept at T + 299,999 ms and removed at T +
            // 300,001 ms. Only that single oldest entry is ever considered.
            if (oldestTimeStamp != null && System.currentTimeMillis() > (oldestTimeStamp + fiveMinsInactivePeriod)) {
                logger.debug("removing user .... " + userToBeRemoved);
                userCountMap.remove(userToBeRemoved);
            }
        }
    }

    /**
     * Token-based folder count, delegated entirely to office365UploadService.
     */
    private int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String lastCloudStoragePath,
            String deviceUUID) {
        return office365UploadService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID);
    }

    /**
     * Returns the user's stored sync path when isSync is true and the backup path otherwise,
     * falling back to "1" when that path is empty. userName is used only for logging.
     */
    private synchronized String checkOneDriveStoragePath(String userName, boolean isSync, User user) {

        String cloudStoragePath = "1";
        if (isSync) {
            if (!StringUtils.isEmpty(user.getCloudSyncStoragePath()))
                cloudStoragePath = user.getCloudSyncStoragePath();
        } else {
            if (!StringUtils.isEmpty(user.getCloudBkpStoragePath()))
                cloudStoragePath = user.getCloudBkpStoragePath();
        }

        if (StringUtils.isEmpty(cloudStoragePath)) {
            cloudStoragePath = "1";
        }
        logger.debug(userName + "Inside check onedrivepath>>>>>>>>>>>>" + cloudStoragePath);
        return cloudStoragePath;
    }

    // Moves to the next numbered folder ("n" or "parent/child") once the current one holds MAX_FILE_COUNT files
    private String checkOneDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {

        // Paths have one or two numeric levels, each running up to 900. Traces: "5" when full
        // gives "6", and "900" when full gives "1/1". "3/17" when full gives "3/18", "3/900" when
        // full gives "4/1", and any count under MAX_FILE_COUNT keeps the path. A single level
        // above 900, such as "950", becomes "1/1" whatever the count. Deeper paths keep only their
        // last two segments.
        int countTemp = count;
        String cloudStoragePath = "";
        int folderDepthSize = folderNameList.size();
        int folderValue = folderNameList.get(0);
        int maxFolderNumber = 900;
        // The single-level branch handles only values up to 900. Larger single values fall to the
        // else branch, where previousFolder starts at 0 and becomes 1.
        if (folderDepthSize == 1 && folderValue <= maxFolderNumber) {
            logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
            if (countTemp < MAX_FILE_COUNT) {
                cloudStoragePath = String.valueOf(folderValue);
                logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
            } else if (folderValue < maxFolderNumber) {
                countTemp = 0;
                // folderNameList is updated alongside the returned path, but every caller in this
                // class builds a fresh list from the returned path on its next step.
                folderNameList.set(0, folderValue + 1);
                cloudStoragePath = String.valueOf(folderValue + 1);
                logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
            } else if (folderValue >= maxFolderNumber) {
                folderNameList.clear();
                countTemp = 0;
                folderNameList.add(0, 1);
                folderNameList.add(1, 1);
                cloudStoragePath = "1/1";
                logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
            }
            countTemp++;
        } else {
            int lastFolder = folderNameList.get(folderDepthSize - 1);
            int previousFolder = 0;
            if (folderDepthSize > 1) {
                previousFolder = folderNameList.get(folderDepthSize - 2);
            }
            // The comparisons overlap at exactly 900. A full "p/900" takes the third inner branch
            // and rolls over to "(p+1)/1", while a value above 900 goes straight to the outer
            // rollover.
            if (lastFolder <= maxFolderNumber) {
                if (countTemp < MAX_FILE_COUNT) {
                    cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
                    logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
                } else if (lastFolder < maxFolderNumber) {
                    countTemp = 0;
                    folderNameList.set(folderDepthSize - 1, lastFolder + 1);
                    lastFolder++;
                    cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
                    logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
                } else if (lastFolder >= maxFolderNumber) {
                    countTemp = 0;
                    folderNameList.set(folderDepthSize - 1, 1);
                    if (folderDepthSize > 1) {
                        folderNameList.set(folderDepthSize - 2, previousFolder + 1);
                    }
                    previousFolder++;
                    cloudStoragePath = previousFolder + "/" + 1;
                    logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
                }

            } else if (lastFolder >= maxFolderNumber) {
                countTemp = 0;
                folderNameList.set(folderDepthSize - 1, 1);
                if (folderDepthSize > 1) {
                    folderNameList.set(folderDepthSize - 2, previousFolder + 1);
                }
                previousFolder++;
                cloudStoragePath = previousFolder + "/" + 1;
                logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
            }
            countTemp++;
        }
        logger.debug("4000 max size " + cloudStoragePath + " endo of method ........" + countTemp);
        return cloudStoragePath;
    }

    /**
     * Turns "3/17" into [3, 17]. An empty or null path becomes [1], matching the default folder
     * "1". A segment that is not a whole number throws NumberFormatException.
     */
    private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
        ArrayList<Integer> pathListNumbers = new ArrayList<Integer>();
        if (!StringUtils.isEmpty(cloudStoragePath)) {
            String[] pathList = cloudStoragePath.split("/");
            for (String path : pathList) {
                pathListNumbers.add(Integer.parseInt(path));
            }
        } else {
            pathListNumbers.add(1);
        }

        return pathListNumbers;
    }

    /**
     * Token-based delete, delegated to office365UploadService with the folder path the file was
     * stored under.
     */
    public FileStatusElement deleteFromODB(PciAuthorizationTokenElement pciTokenElement, String fileNameTodownload,
            String lastStoragePathForSameFile, String deviceUUID) {
        return office365UploadService.deleteFileFromODB(pciTokenElement, fileNameTodownload, lastStoragePathForSameFile,
                deviceUUID);
    }

    /**
     * Lowers the device's stored size by passing the deleted size negated, so a 2048-byte file
     * gives -2048. The other size columns are passed as null. Any Exception or Error is logged and
     * swallowed, including a null deletedFileSize, which fails when unboxed.
     */
    public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long deletedFileSize) {
        logger.debug(".....processing for thread...." + Thread.currentThread().getName());
        try {
            long updatedSize = (-deletedFileSize);
            logger.debug(deviceUUID + "....updateBkpOverviewForDeletedFiles%%......" + updatedSize + "...rem..."
                    + (updatedSize));
            backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, updatedSize, null, null, null);
        } catch (Exception e) {
            logger.error("...Exception :" + e.getMessage());
        } catch (Error ee) {
            logger.error("...Exception :" + ee.getMessage());
        }
    }

    /**
     * Passes the four size values straight to the DAO. Unlike updateBkpOverviewForDeletedFiles,
     * any exception here reaches the caller.
     */
    public void updateSizeInDeviceBackupOverview(int cloudId, String deviceUUID, Long sizeToUpdatePG,
            Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize) {

        logger.debug(".....processing for thread...." + Thread.currentThread().getName() + " sizeToUpdatePG "
                + sizeToUpdatePG + " sizeToUpdateInCloud " + sizeToUpdateInCloud + " latestVersionSize "
                + latestVersionSize + " pgCompressedSize " + pgCompressedSize);

        backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, sizeToUpdatePG, sizeToUpdateInCloud,
                latestVersionSize, pgCompressedSize);
    }

    /**
     * Mutable cache entry. Inner, not static, so each instance belongs to the enclosing
     * OneDriveUtil. Its fields are not synchronized themselves; the count and path updates in this
     * class happen inside methods synchronized on the enclosing instance.
     */
    public class UserOdbElement {
        Integer count;
        Long timeMillis;
        String path;

        public UserOdbElement(Integer count, Long timeMillis, String path) {
            this.count = count;
            this.timeMillis = timeMillis;
            this.path = path;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public Long getTimeMillis() {
            return timeMillis;
        }

        public void setTimeMillis(Long timeMillis) {
            this.timeMillis = timeMillis;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

    }

    /**
     * Graph delete from the given drive, delegated to graphUploadService with the folder the file
     * was stored under.
     */
    public FileStatusElement deleteFromODBUsingGraph(String fileName, String cloudStoragePath, String deviceUUID,
            String driveId) {
        return graphUploadService.deleteFileFromODB(fileName, cloudStoragePath, deviceUUID, driveId);
    }

    /**
     * Site-drive upload. storagePooldestination names the site for drive lookups and is passed to
     * the upload. It runs the same creation and count steps as the other upload paths, then
     * replaces the entry just below with count 1 and path "1". The upload therefore always targets
     * folder "1", and the empty-path fallback below does not come into play.
     */
    public FileStatusElement uploadToSPUsingGraph(String driveId, boolean isSync, FileStatusElement fileStatusElement,
            File encryptedFile, String lastStoragePathForSameFile, String deviceUUID, User user, String gateWayName,
            String uplodingFileName, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient,
            String storagePooldestination) {
        String emailId = user.getOdbLoginId();
        boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
        if (muxedEnabled) {
            if (StringUtils.isEmpty(emailId)) {
                utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
                fileStatusElement.setUploadStatus(false);
                logger.debug("...muxedEnabled..." + muxedEnabled + "...user OdbLoginId is empty or return...");
                return fileStatusElement;
            }
        }
        if (StringUtils.isEmpty(emailId)) {
            emailId = user.getEmailId();
        }
        String actualUserName = user.getUserName();
        logger.debug("Email Id>>>>>" + emailId + "....user name:" + user.getUserName());
        boolean isOdbApiCallRequired = isODBCountApiCallReq(actualUserName);
        if (userCountMap.get(actualUserName) == null) {
            setUserElementForSPUsingGraph(isSync, user, deviceUUID, actualUserName, storagePooldestination);
        } else {
            // actualUserName is passed in the userName slot as well, so any storage path persisted
            // during rollover is saved under that name.
            setCountForUserForSPUsingGraph(isSync, actualUserName, isOdbApiCallRequired, emailId, deviceUUID,
                    actualUserName, user, storagePooldestination);
        }
        logger.debug(emailId + " before  setCountForUser1.......... " + isOdbApiCallRequired);

        logger.debug("....userCountMap for user ..." + userCountMap);
        // Whatever the count steps above computed is overwritten by this new entry, and the
        // timestamp is reset to now.
        UserOdbElement userOdbElement = new UserOdbElement(1, System.currentTimeMillis(), "1");
        userCountMap.put(actualUserName, userOdbElement);
        String userStoragepath = userCountMap.get(actualUserName).getPath();
        if (StringUtils.isEmpty(userStoragepath)) {
            if (isSync) {
                userStoragepath = user.getCloudSyncStoragePath();
            } else {
                userStoragepath = user.getCloudBkpStoragePath();
            }
            if (StringUtils.isEmpty(userStoragepath)) {
                userStoragepath = "1";
            }
            logger.debug(
                    "....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);
        }

        logger.error(userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
                + userCountMap.get(actualUserName).getCount());

        FileStatusElement elementAfterUpload = graphUploadService.uploadFileToSP(driveId, encryptedFile, userStoragepath,
                deviceUUID, gateWayName, uplodingFileName, fileStatusElement, graphClient, okHttpClient,
                storagePooldestination, actualUserName);

        String encodedFileName = elementAfterUpload.getEncodedFileName();
        fileStatusElement.setEncodedFileName(encodedFileName);
        fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
        if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
        logger.debug(" END OF next file ..... " + userStoragepath);

        fileStatusElement.setCloudStoragePath(userStoragepath);
        fileStatusElement.setUploadStatus(true);
        if (StringUtils.isEmpty(encodedFileName)) {
            fileStatusElement.setUploadStatus(false);
            logger.debug("...failed case .. " + deviceUUID + "..." + actualUserName);
            if (userCountMap.get(actualUserName) != null) {
                logger.debug("...failed case .. " + deviceUUID + "..." + userCountMap.get(actualUserName).getCount());
                decreOdbCount(userCountMap.get(actualUserName).getCount(), actualUserName);
            }
        }

        if (userCountMap.size() > 500) {
            removeOldUser();
        }
        return fileStatusElement;
    }

    /**
     * Entry point that starts the retry counter at 1. The cloudId value is carried through but not
     * used by the lookup.
     */
    public static Drive getDriveForUser(int cloudId, String userName) {
        return getDriveForUser(cloudId, userName, 1);
    }

    // Tries the lookup at most five times while the service answers 401
    private static Drive getDriveForUser(int cloudId, String userName, int tries) {
        Drive drive = null;
        try {

            GraphServiceClient<Request> graphClient = getGraphClient();


            java.util.List<Option> requestOptions = new java.util.ArrayList<Option>();
            // userName is treated as an address and matched by mail first and then by
            // userPrincipalName, the same order the PB drive lookups use.
            requestOptions.add(new QueryOption("$filter", "mail eq '" + escapeODataValue(userName) + "'"));
            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

            String userId = "";
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            if (StringUtils.isEmpty(userId)) {
                requestOptions = new java.util.ArrayList<Option>();
                requestOptions.add(new QueryOption("$filter",
                        "userPrincipalName eq '" + escapeODataValue(userName) + "'"));
                iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

                for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }

            }

            logger.debug(userId + ".. get drive1 for user given name.... " + userName);
            // Fetches the user's default drive, not the PB library drive that
            // getPBFolderItemIdWithErrorCode returns. An empty userId is passed through unchanged.
            drive = graphClient.users(userId).drive().buildRequest().get();
            if (drive != null) {
                logger.debug(userName + "....drive id for user ... " + drive.id);

            }


        } catch (GraphServiceException e) {
            logger.error(" ... error trying to get token ..." + e.getResponseCode());
            // Waits 90 seconds before each retry and retries by calling itself, so a run of 401
            // answers means up to five requests and about six minutes of waiting. An interrupt
            // during the wait restores the interrupt flag and returns null. A 404, any other Graph
            // code, or any other exception is only logged and also gives null.
            if (e.getResponseCode() == HttpServletResponse.SC_UNAUTHORIZED && tries < 5) {
                logger.debug("..sleep for 90 sec...");
                try {
                    Thread.sleep(90000);
                    drive = getDriveForUser(cloudId, userName, tries + 1);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            } else if (e.getResponseCode() == HttpServletResponse.SC_NOT_FOUND) {
                logger.error("... not able to access resource check right user token is mapped .... " + userName);
            }
        } catch (Exception ee) {
            logger.error(".... exception......" + ee.getMessage());
        }

        return drive;
    }
}
