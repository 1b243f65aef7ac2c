/*
 * Walks a local folder tree and passes each regular file to the mojo's upload method, using the
 * file's path relative to the first directory the walk entered, with forward slashes. The root is
 * set on the first preVisitDirectory call and never reset, so each instance serves one walk.
 */
package li.rudin.webdoc.plugin.visitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import li.rudin.webdoc.plugin.UploadMojo;

public class FTPUploadFileVisitor extends SimpleFileVisitor<Path> {

	private final UploadMojo mojo;
	
	// the listed folder: the first directory the walk enters
	private Path root;
	
	public FTPUploadFileVisitor(UploadMojo mojo) {
		this.mojo = mojo;
	}
	
	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		if (root == null) {
			root = dir;
		}
		return FileVisitResult.CONTINUE;
	}
	
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		if (attrs.isRegularFile()) {
			// Try-with-resources closes the stream once upload returns or throws.
			try (InputStream inputStream = Files.newInputStream(file)) {
				// For example, with root site and file site\css\a.css on Windows, the remote name
				// becomes css/a.css.
				mojo.upload(root.relativize(file).toString().replace(File.separatorChar, '/'), inputStream);
			}
		}
		return FileVisitResult.CONTINUE;
	}
}
