package com.finance.palmfinance.drive;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive (API v2) for the signed-in account. Drive's address is taken from the system
 * property palmfinance.drive.url when it is set, otherwise Drive's own is used.
 */
public class DriveService {

	static final String FOLDER_MIME = "application/vnd.google-apps.folder";

	private Drive mDrive;

	public DriveService(Context context, String accountName) {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, "https://www.googleapis.com/auth/drive");
		credential.setSelectedAccountName(accountName);
		Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
		String url = System.getProperty("palmfinance.drive.url");
		if (url != null)
			builder.setRootUrl(url);
		mDrive = builder.build();
	}

	/**
	 * Id of the untrashed folder with this title, or null when there is none.
	 */
	public String getFolderId(String title) throws IOException {
		List<File> files = getFileList("mimeType='" + FOLDER_MIME + "' and title='" + quote(title) + "' and trashed = false");
		if (files.isEmpty())
			return null;
		return files.get(0).getId();
	}

	/**
	 * A null parentId puts the folder in the root.
	 */
	public File createFolder(String parentId, String title) throws IOException {
		File folder = new File();
		folder.setTitle(title);
		folder.setMimeType(FOLDER_MIME);
		if (parentId != null)
			folder.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
		return mDrive.files().insert(folder).execute();
	}

	public File uploadFile(String title, String description, String parentId, String mime, String localPath) throws IOException {
		File body = new File();
		body.setTitle(title);
		body.setDescription(description);
		body.setMimeType(mime);
		if (parentId != null)
			body.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
		FileContent content = new FileContent(mime, new java.io.File(localPath));
		Drive.Files.Insert insert = mDrive.files().insert(body, content);
		// the files are small: metadata and content go in one multipart request
		insert.getMediaHttpUploader().setDirectUploadEnabled(true);
		return insert.execute();
	}

	/**
	 * All files matching the files.list query q, every page read.
	 */
	public List<File> getFileList(String q) throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = mDrive.files().list().setQ(q);
		do {
			FileList files = request.execute();
			result.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return result;
	}

	public InputStream downloadFile(File file) throws IOException {
		return mDrive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute().getContent();
	}

	public void deleteFile(String fileId) throws IOException {
		mDrive.files().delete(fileId).execute();
	}

	/**
	 * The untrashed file with this title and type in the folder, or null when there is none.
	 */
	public File getFileInFolder(String title, String folderId, String mime) throws IOException {
		List<File> files = getFileList("mimeType='" + mime + "' and title='" + quote(title) + "' and '" + folderId + "' in parents and trashed = false");
		if (files.isEmpty())
			return null;
		return files.get(0);
	}

	// a quote inside a query value is written \'
	private static String quote(String value) {
		return value.replace("'", "\\'");
	}
}
