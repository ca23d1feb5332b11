package com.calvodex.eum.framework.DeclarativeDC.integrity;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Verifies that a declarative-DC template XML has not been tampered with before
 * it is loaded.
 *
 * <p>Two checks are performed, one per step of the flow:</p>
 * <ol>
 *   <li><b>Checksum generation</b> ({@link #sha256(File)}) - a SHA-256 digest of
 *       the physical file bytes of the XML, with CRLF line endings folded to LF.</li>
 *   <li><b>Checksum validation</b> - the calling application (identified by
 *       {@code applicationName}) exposes a {@code static isChecksumValid(String xmlName, String checksum)}
 *       method on the class registered in {@link #VALIDATOR_CLASSES} for it, and
 *       that validator decides whether the supplied checksum matches. The file is
 *       loaded only when the validator returns {@code true} for this
 *       {@code xmlName} and this exact checksum.</li>
 * </ol>
 *
 * <p><b>Applications without an integrity validator are blocked.</b>
 * A null/empty application name, or an application with no entry in
 * {@link #VALIDATOR_CLASSES}, cannot be verified, so its templates are refused
 * rather than loaded. Currently only {@link #APPLICATION_APPMANAGER} is mapped.</p>
 *
 * <p>This class never references any caller class directly. The validator is
 * named by fully-qualified class name and reached by reflection, so there is no
 * compile-time dependency on the calling application.</p>
 *
 * <p>Every pass and fail is written to {@link EUMLog}, naming the application,
 * the file's absolute path and its SHA-256 checksum.</p>
 */
public final class TemplateIntegrityVerifier {

	/** Identifies the calling application to {@link #verify}. */
	public static final String APPLICATION_APPMANAGER = "AppManager";

	/**
	 * Name of the validator method each validator class must expose:
	 * {@code isChecksumValid(String xmlName, String checksum)}.
	 * Package-visible so the naming convention is testable.
	 */
	static final String VALIDATOR_METHOD = "isChecksumValid";

	/** SHA-256 algorithm used for the file checksum. */
	private static final String DIGEST_ALGORITHM = "SHA-256";

	/** Lowercase hex alphabet for the checksum string. */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Maps an {@code applicationName} passed to {@link #verify} to the validator
	 * class (fully-qualified name) that application implements. {@link #verify}
	 * calls the class's {@link #VALIDATOR_METHOD}, {@code isChecksumValid(String xmlName, String checksum)}.
	 *
	 * <p>Registering an application here is what allows its templates to be
	 * loaded; applications absent from this map are refused.</p>
	 */
	private static final Map<String, String> VALIDATOR_CLASSES = Collections.singletonMap(APPLICATION_APPMANAGER,
		"com.adventnet.appmanager.server.framework.datacollection.DeclarativeDCXmlChecksumValidator");


	private TemplateIntegrityVerifier() {
		// utility class
	}

	/**
	 * Verifies the template file against the checksum registered for the calling
	 * application.
	 *
	 * <p>{@code applicationName} identifies the calling product
	 * ({@link #APPLICATION_APPMANAGER} for AppManager). A null/empty value - or an
	 * application with no entry in {@link #VALIDATOR_CLASSES} - has no validator
	 * and therefore cannot be verified, so the file is refused rather than trusted.</p>
	 *
	 * <p>On success the computed checksum is returned. On any mismatch or error a
	 * {@link TemplateIntegrityException} is thrown.</p>
	 *
	 * @param templateFile    the template XML file
	 * @param applicationName name of the calling application used to select its checksum validator
	 * @return the SHA-256 checksum of the file when it passes verification
	 * @throws TemplateIntegrityException when the checksum is rejected or cannot be verified
	 * @throws IOException                when the file cannot be read
	 */
	public static String verify(File templateFile, String applicationName) throws IOException {
		String name = templateFile.getName();
		// Resolved before the file is read, so an unnamed or unregistered application is refused
		// without ever opening or hashing the template.
		String conClassName = validatorClassFor(applicationName, name);
		String checksum = sha256(templateFile);
		// Only the bare file name reaches the validator, never the path. Two templates with the
		// same name in different directories are checked against the same entry.
		boolean valid = isChecksumValid(conClassName, applicationName, name, checksum);

		if (!valid) {
			// Logged before throwing so the absolute path and the computed checksum reach the log.
			// The exception message carries only the file name.
			EUMLog.log("TemplateIntegrityVerifier : " + applicationName + " rejected the checksum of "
					+ templateFile.getAbsolutePath() + " (sha256 " + checksum + "); the template will not be loaded");

			throw new TemplateIntegrityException(
				"Data collection template [" + name + "] failed its integrity check: its SHA-256 checksum " +
					"does not match the one registered with " + applicationName + ". The file may have been modified.");
		}

		EUMLog.log("TemplateIntegrityVerifier : " + applicationName + " verified " + templateFile.getAbsolutePath()
				+ " (sha256 " + checksum + ")");
		
		return checksum;
	}
	
	/**
	 * Resolves the per-application validator class for {@code applicationName}.
	 * A null/empty name, or an application with no registered validator, cannot be
	 * checked and is refused.
	 */
	private static String validatorClassFor(String applicationName, String name) throws TemplateIntegrityException {
		// A whitespace-only name also counts as missing, since isBlank is used.
		if (applicationName == null || applicationName.isBlank()) {
			throw new TemplateIntegrityException("Data collection template [" + name + "] cannot be verified: " +
				"the calling application did not identify itself (no application name was supplied " +
				"with the collection).");
		}
		// Lookup is exact and case-sensitive: only "AppManager" matches, so "appmanager" is
		// refused as unregistered.
		String conClassName = VALIDATOR_CLASSES.get(applicationName);
		if (conClassName == null) {
			throw new TemplateIntegrityException("Data collection template [" + name + "] cannot be verified: " +
				"no checksum validator is registered for application [" + applicationName + "].");
		}
		return conClassName;
	}

	/**
	 * Invokes the per-application static {@code isChecksumValid(String, String)}
	 * method of the validator class and returns its boolean result. The validator
	 * class is named only by the {@link #VALIDATOR_CLASSES} map, and only
	 * {@link #VALIDATOR_METHOD} may be invoked.
	 */
	private static boolean isChecksumValid(String conClassName, String applicationName, String name,
			String checksum) throws TemplateIntegrityException {
		Method validator = resolveValidator(conClassName, applicationName, name);

		try {
			// The null target works only because resolveValidator has already rejected non-static
			// methods. A null return fails the instanceof check below, so it is reported as
			// unverifiable, never as valid.
			Object result = validator.invoke(null, name, checksum);
			if (result instanceof Boolean) {
				return (Boolean) result;
			}
			// A validator that does not return a boolean is a broken contract; treat
			// it as unverifiable rather than guessing.
			throw new TemplateIntegrityException("Data collection template [" + name +
				"] cannot be verified: the checksum validator of " + applicationName +
				" returned " + result + " instead of a boolean.");
		} catch (InvocationTargetException e) {
			// Unwrapped so the message names the validator's own exception rather than the
			// reflection wrapper. The wrapper is used when it has no cause.
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			throw new TemplateIntegrityException("Data collection template [" + name +
				"] cannot be verified: the checksum validator of " + applicationName +
				" failed with " + cause, cause);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			// Inaccessible method or arguments it does not accept.
			throw new TemplateIntegrityException("Data collection template [" + name +
				"] cannot be verified: the checksum validator of " + applicationName +
				" could not be invoked: " + e, e);
		}
	}

	/**
	 * Loads the validator class for {@code conClassName} and resolves its static
	 * {@link #VALIDATOR_METHOD} method.
	 */
	private static Method resolveValidator(String conClassName, String applicationName, String name) throws TemplateIntegrityException {
		try {
			// getMethod finds only public methods, inherited ones included, with exactly (String,
			// String) parameters. Any other signature ends in NoSuchMethodException.
			Method method = loadClass(conClassName).getMethod(VALIDATOR_METHOD, String.class, String.class);
			if (!Modifier.isStatic(method.getModifiers())) {
				throw new TemplateIntegrityException("Data collection template [" + name +
					"] cannot be verified: " + conClassName + "." + VALIDATOR_METHOD + " must be static.");
			}
			return method;
		} catch (ClassNotFoundException e) {
			throw new TemplateIntegrityException("Data collection template [" + name +
				"] cannot be verified: the checksum validator of " + applicationName +
				" (" + conClassName + ") is not on the classpath.", e);
		} catch (NoSuchMethodException e) {
			throw new TemplateIntegrityException("Data collection template [" + name +
				"] cannot be verified: " + conClassName + " does not declare " +
				VALIDATOR_METHOD + "(String, String).", e);
		}
	}

	/**
	 * Loads {@code conClassName} from the thread context classloader when it
	 * resolves there, otherwise from this class's own classloader.
	 */
	private static Class<?> loadClass(String conClassName) throws ClassNotFoundException {
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		// The context loader is tried first. Its ClassNotFoundException is swallowed so this
		// class's own loader gets a second try, and only that failure propagates.
		if (contextLoader != null) {
			try {
				// initialize=true runs the validator's static initializers on first load. An error
				// thrown there is not a ClassNotFoundException and passes through uncaught.
				return Class.forName(conClassName, true, contextLoader);
			} catch (ClassNotFoundException e) {
				// not resolvable through the context classloader; fall through
			}
		}
		return Class.forName(conClassName, true, TemplateIntegrityVerifier.class.getClassLoader());
	}

	/**
	 * Computes the SHA-256 digest of the file at {@code file.toPath()} and returns it
	 * as a lowercase hex string. The digest is computed over the bytes of the
	 * physical XML file.
	 *
	 * <p><b>CRLF line endings are folded to LF before hashing</b>, so the same
	 * template saved with {@code \r\n} or {@code \n} hashes identically. A lone
	 * {@code \r} is kept as is. The file is streamed rather than read whole; a
	 * {@code \r} and {@code \n} that straddle a buffer boundary are still folded
	 * via a one-byte pending {@code \r}.</p>
	 */
	public static String sha256(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as a plain IOException, not a TemplateIntegrityException, so callers
			// catching only the latter will not see a missing algorithm.
			throw new IOException(DIGEST_ALGORITHM + " is not available in this JVM.", e);
		}

		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buffer = new byte[8192];
			// Worked example: the bytes a\r\nb hash as a\nb, while a\rb is hashed unchanged. When
			// one read ends with \r and the next begins with \n, this flag still folds the pair.
			boolean pendingCr = false; // an unresolved '\r' carried across buffers
			int read;
			while ((read = in.read(buffer)) != -1) {
				for (int i = 0; i < read; i++) {
					byte c = buffer[i];
					if (pendingCr) {
						pendingCr = false;
						if (c == '\n') {
							// CRLF: emitted as a single '\n'.
							digest.update((byte) '\n');
							// Skips the normal update below, which would otherwise hash the \n a
							// second time.
							continue;
						}
						// A lone '\r' is kept unchanged.
						digest.update((byte) '\r');
					}
					if (c == '\r') {
						pendingCr = true; // wait to see if '\n' follows
						// Nothing is hashed yet; the next byte, or end of file, decides how this
						// \r is emitted.
						continue;
					}
					digest.update(c);
				}
			}
			// A '\r' at end-of-file is kept unchanged.
			if (pendingCr) {
				// Without this, a file ending in a lone \r would hash the same as the file without
				// it.
				digest.update((byte) '\r');
			}
		}
		return toHex(digest.digest());
	}

	/** Renders the digest bytes as a lowercase hex string. */
	private static String toHex(byte[] bytes) {
		// Two hex characters per byte, so the 32-byte SHA-256 digest becomes 64 characters.
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension: byte -1 becomes 255 and renders as "ff". Unmasked, b
			// >>> 4 would index far past the end of HEX.
			int b = bytes[i] & 0xFF;
			chars[i * 2] = HEX[b >>> 4];
			chars[i * 2 + 1] = HEX[b & 0x0F];
		}
		return new String(chars).toLowerCase(Locale.ROOT);
	}
}
