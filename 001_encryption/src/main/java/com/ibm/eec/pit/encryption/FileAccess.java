package com.ibm.eec.pit.encryption;

import com.ibm.eec.pit.encryption.messages.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Limits access to the key store and password files to their owner.
 */
public class FileAccess {

	public FileAccess() {
	}

	/**
	 * Gives the owner of the file read and write access and everybody else none.
	 *
	 * @throws FileNotFoundException the file does not exist (AZY117)
	 * @throws IOException the file system supports neither POSIX permissions nor ACLs (AZY118),
	 *         or the permissions could not be changed
	 */
	public void setFilePermission(File file) throws IOException {
		if (!file.exists()) {
			throw new FileNotFoundException(ResourceManager.getMessage("117", file.getPath()));
		}
		Path path = file.toPath();
		PosixFileAttributeView posix = Files.getFileAttributeView(path, PosixFileAttributeView.class);
		AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
		if (posix != null) {
			posix.setPermissions(PosixFilePermissions.fromString("rw-------"));
		} else if (acl != null) {
			AclEntry owner = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(acl.getOwner())
					.setPermissions(EnumSet.allOf(AclEntryPermission.class)).build();
			acl.setAcl(Collections.singletonList(owner));
		} else {
			throw new IOException(ResourceManager.getMessage("118", file.getPath()));
		}
	}
}
