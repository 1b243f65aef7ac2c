/*
 * Tests UploadMojo against an in-memory FTP server. Each test writes local files into a temporary
 * folder, points a mojo at the server, runs execute and then reads the stored remote entries back.
 * The tests cover uploads into a remote directory, uploading a folder tree relative to the login
 * directory, credentials taken from settings, login with only a username, and failures surfacing
 * as IllegalArgumentException.
 */
package li.rudin.webdoc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.io.Util;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class UploadMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private FakeFtpServer server = new FakeFtpServer();
	
	private UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
	
	@Before
	public void start() {
		fileSystem.add(new DirectoryEntry("/"));
		server.setFileSystem(fileSystem);
		server.addUserAccount(new UserAccount("user", "secret", "/"));
		// Port 0 lets the server choose a free port, and mojo() reads the actual port after start.
		server.setServerControlPort(0);
		server.start();
	}
	
	@After
	public void stop() {
		server.stop();
	}
	
	@Test
	public void uploadsFilesIntoRemoteDir() throws Exception {
		UploadMojo mojo = mojo("user", "secret", file("a.txt"));
		// The relative remote directory resolves under the login directory "/", so the file lands
		// at /docs/v1/a.txt.
		mojo.remoteDir = "docs/v1";
		mojo.execute();
		assertUploaded("/docs/v1/a.txt", "a.txt");
	}
	
	@Test
	public void uploadsFolderTreeAndFileAfterItIntoLoginDir() throws Exception {
		file("site/index.html");
		file("site/css/a.css");
		// The folder's contents arrive directly under "/" without the folder's own name, because
		// paths are taken relative to the folder. The plain file listed after it is uploaded as
		// well.
		mojo("user", "secret", new File(folder.getRoot(), "site"), file("NOTES.txt")).execute();
		assertUploaded("/index.html", "site/index.html");
		assertUploaded("/css/a.css", "site/css/a.css");
		assertUploaded("/NOTES.txt", "NOTES.txt");
	}
	
	@Test
	public void logsInWithServerFromSettings() throws Exception {
		Server ftp = new Server();
		ftp.setId("ftp");
		ftp.setUsername("user");
		ftp.setPassword("secret");
		// No username or password is given here, so login has to come from the settings server
		// whose id matches serverId.
		UploadMojo mojo = mojo(null, null, file("a.txt"));
		mojo.serverId = "ftp";
		mojo.settings = new Settings();
		mojo.settings.addServer(ftp);
		mojo.execute();
		assertUploaded("/a.txt", "a.txt");
	}
	
	@Test
	public void logsInWithUsernameAlone() throws Exception {
		UserAccount guest = new UserAccount("guest", "", "/");
		// This account needs no password, so a login with only a username succeeds.
		guest.setPasswordRequiredForLogin(false);
		server.addUserAccount(guest);
		mojo("guest", null, file("a.txt")).execute();
		assertUploaded("/a.txt", "a.txt");
	}
	
	@Test
	public void failsWhenLoginOrStoreFails() throws Exception {
		UploadMojo mojo = mojo(null, null, file("a.txt"));
		// Without credentials, execute fails with an IllegalArgumentException whose cause carries
		// the message "not connected!".
		assertEquals("not connected!", assertThrows(IllegalArgumentException.class, mojo::execute).getCause().getMessage());
		mojo.serverId = "missing";
		mojo.settings = new Settings();
		// A serverId that has no entry in settings also fails.
		assertThrows(IllegalArgumentException.class, mojo::execute);
		// A directory already at /a.txt makes storing the file fail.
		fileSystem.add(new DirectoryEntry("/a.txt"));
		assertThrows(IllegalArgumentException.class, mojo("user", "secret", file("a.txt"))::execute);
	}
	
	/**
	 * Builds a mojo aimed at the fake server's current port. The username and password are passed
	 * through unchanged, even when null.
	 */
	private UploadMojo mojo(String username, String password, File... files) {
		UploadMojo mojo = new UploadMojo();
		mojo.files = Arrays.asList(files);
		mojo.remoteHost = "localhost";
		mojo.remotePort = server.getServerControlPort();
		mojo.username = username;
		mojo.password = password;
		return mojo;
	}
	
	// a local file holding its own name and a bare LF, which only binary mode keeps
	private File file(String name) throws IOException {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (name + "\n").getBytes());
		return file;
	}
	
	private void assertUploaded(String path, String name) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		Util.copyStream(((FileEntry) fileSystem.getEntry(path)).createInputStream(), content);
		// content.toString decodes with the platform charset, matching the getBytes call in
		// file().
		assertEquals(name + "\n", content.toString());
	}
}
