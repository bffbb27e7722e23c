package com.pg.controller;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.odb.util.OneDriveUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Hands out the application-credential Graph clients: the SDK client that
 * OneDriveUtil builds and the token-adding OkHttp client that CloudBackupController builds.
 */
public class Graph {

	private static final Graph INSTANCE = new Graph();

	public static Graph getInstance() {
		return INSTANCE;
	}

	public GraphServiceClient<Request> getGraphClient() {
		return OneDriveUtil.getGraphClient();
	}

	public OkHttpClient getOkHttpClient() {
		return CloudBackupController.getOkHttpClient();
	}
}
