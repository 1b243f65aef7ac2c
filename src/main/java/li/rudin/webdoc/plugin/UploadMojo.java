/*
 * Implements a Maven "upload" goal that copies the configured local files and directory trees to
 * an FTP server. execute connects, logs in, switches to binary passive transfers, then uploads
 * each plain file itself and hands each directory to FTPUploadFileVisitor along with this mojo.
 * upload resolves a remote path against remoteDir and calls changeDir, which moves the shared
 * client relative to the login directory. currentDir records where the client currently stands, so
 * repeated uploads to one folder skip navigation. upload needs execute to have connected the
 * client first.
 */
package li.rudin.webdoc.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import li.rudin.webdoc.plugin.visitor.FTPUploadFileVisitor;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;

@Mojo(name = "upload")
public class UploadMojo extends AbstractMojo {

	@Parameter(required = true)
	List<File> files;
	
	@Parameter(required = true)
	String remoteHost;
	
	@Parameter(defaultValue = "")
	String remoteDir = "";
	
	@Parameter(defaultValue = "21")
	int remotePort;
	
	@Parameter
	String username;
	
	@Parameter
	String password;
	
	@Parameter
	String serverId;
	
	@Component
	Settings settings;
	
	/**
	 * Created anew in each execute; upload and changeDir expect it connected and logged in.
	 */
	private FTPClient client;
	
	/**
	 * Path relative to the login directory where the client now stands; an empty string means the
	 * login directory itself.
	 */
	private String currentDir = "";
	
	public void execute() throws MojoExecutionException, MojoFailureException {
		Log logger = getLog();
		// With nothing to send, no connection is opened.
		if (files == null || files.size() == 0) {
			return;
		}
		try {
			client = new FTPClient();
			client.connect(remoteHost, remotePort);
			boolean connected = false;
			
			// serverId takes precedence over username and password; a username without a password
			// logs in with an empty password, and no credentials leaves connected false.
			if (serverId != null) {
				Server server = settings.getServer(serverId);
				
				if (server == null) {
					logger.error("server config not found: " + serverId);
				}
				
				// A missing settings entry yields false here, so the check below throws.
				connected = server != null && client.login(server.getUsername(), server.getPassword());
			} else if (username != null && password == null) {
				connected = client.login(username, "");
			} else if (username != null && password != null) {
				connected = client.login(username, password);
			}
			
			if (!connected) {
				throw new IllegalArgumentException("not connected!");
			}
			logger.info("Connected to: " + this.remoteHost + ":" + this.remotePort);
			client.setFileType(FTP.BINARY_FILE_TYPE);
			client.enterLocalPassiveMode();
			
			// For example, "site" becomes "site/" so it can prefix target names, while an empty
			// value stays empty.
			if (remoteDir.length() > 0 && !remoteDir.endsWith("/")) {
				remoteDir = remoteDir + "/";
			}
			
			for (File file : files) {
				if (file.isDirectory()) {
					Files.walkFileTree(file.toPath(), new FTPUploadFileVisitor(this));
				} else if (file.isFile()) {
					// Single files keep only their bare name, so they land directly in remoteDir.
					try (FileInputStream inputStream = new FileInputStream(file)) {
						this.upload(file.getName(), inputStream);
					}
				}
				
			}
			
			client.disconnect();
		} catch (Exception e) {
			logger.error(e);
			// A failed disconnect is ignored so the original exception is the one rethrown.
			try {
				client.disconnect();
			} catch (IOException ignored) {
			}
			throw new IllegalArgumentException("upload", e);
		}
	}
	
	private void changeDir(String dir) throws IOException {
		if (dir.equals(this.currentDir)) {
			return;
		}
		
		Log logger = getLog();
		logger.info("Changing dir: " + dir);
		
		// go back up to the starting directory before descending into the new one
		if (!this.currentDir.isEmpty()) {
			// For example, currentDir "a/b" triggers two changeToParentDirectory calls; empty
			// parts from doubled or leading slashes are skipped.
			String[] dirParts = this.currentDir.split("/");
			
			for (int i = 0; i < dirParts.length; i++) {
				if(!dirParts[i].isEmpty() && !client.changeToParentDirectory()) {
					throw new IllegalArgumentException("could not change to parent dir");
				}
			}
		}
		
		for (String part : dir.isEmpty() ? new String[0] : dir.split("/")) {
			// An empty part, from a leading slash, is taken as the server root.
			if (!client.changeWorkingDirectory(part.isEmpty() ? "/" : part)) {
				int result = client.mkd(part);
				if (result != FTPReply.PATHNAME_CREATED) {
					throw new IllegalArgumentException("could not create path: " + part);
				}
				if (!client.changeWorkingDirectory(part)) {
					throw new IllegalArgumentException("could not chnage to dir: " + part);
				}
			}
		}
		
		this.currentDir = dir;
	}
	
	public void upload(String targetName, InputStream file) throws IOException {
		Log logger = getLog();
		// For example, remoteDir "site/" and targetName "css/main.css" give dir "site/css" and
		// fileName "main.css".
		String fullName = remoteDir + targetName;
		String fileName = targetName;
		if (fullName.contains("/")) {
			int lastSlashIndex = fullName.lastIndexOf("/");
			String dir = fullName.substring(0, lastSlashIndex);
			this.changeDir(dir);
			fileName = fullName.substring(lastSlashIndex + 1, fullName.length());
		} else {
			this.changeDir("");
		}
		
		logger.info("Uploading: " + fullName + " (" + fileName + ")");
		// The stream is read to its end but left open; the caller closes it.
		if (!client.storeFile(fileName, file)) {
			throw new IllegalArgumentException("could not upload: " + fullName);
		}
	}
}
