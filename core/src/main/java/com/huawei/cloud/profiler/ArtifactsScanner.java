/*
 * Collects two kinds of facts about the running application: the Java packages that belong to the
 * application itself, and the Maven coordinates of the libraries on its class path. For user
 * packages, the launch command chooses either a jar, whose entries are split among four pooled
 * tasks that add package names to one shared concurrent set, or a main class, whose code-source
 * directory is walked. The main class named in the jar manifest narrows which packages count as
 * the user's, unless the jar has a BOOT-INF/classes/ entry. For dependencies, each class-path
 * element is searched for pom.properties, with the jar file name parsed as a fallback, and results
 * come back as "group:artifact:version" strings. A small logger wrapper gates all output on a
 * level read once from a system property.
 */
package com.huawei.cloud.profiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This is a tool used to scan application "artifacts" and provide information
 * about it to the profiling agent, currently maven dependencies and user packages are supported.
 */
public class ArtifactsScanner {
	private static final Logger logger = new Logger();
	/**
	 * Scratch space used only by readZipEntry; BUFFER is the read chunk and BOUS collects the
	 * whole entry before it is reset.
	 */
	private static final byte[] BUFFER = new byte[ 1024 ];
	private final static CustomByteArrayOutputStream BOUS = new CustomByteArrayOutputStream();

	/**
	 * Returns null when the launch command is unavailable or the scan fails; at FINER each package
	 * is also printed to standard output.
	 */
	public final static String[] scan4userPackages() throws Throwable {
		String[] userPackages = UserPackagesScanner.scan4userPackages();

		if (userPackages != null && logger.shouldLog(Level.FINER)) {
			logger.info("found " + userPackages.length + " user packages");
			Arrays.stream(userPackages).forEach(System.out::println);
		}

		return userPackages;
	}

	public final static String[] scan4Dependencies() throws Throwable {
		return MavenDependenciesScanner.scan();
	}

	/**
	 * State for one jar scan: the result set, the main-class package parts, the Spring Boot flag
	 * and a four-thread pool behind a completion service; close must run after every submit, since
	 * it waits for exactly as many results as were submitted before stopping the pool.
	 */
	private final static class UPContext implements Closeable {
		private final static int NO_OF_TASKS = 4;
		/**
		 * Static, so ids come from one counter across contexts; the values 0 to 3 are handed out
		 * in the order the tasks start, and each id picks which entries that task reads.
		 */
		private final static AtomicInteger taskIdCounter = new AtomicInteger();
		/**
		 * A concurrent set because all four tasks add to it at the same time.
		 */
		final Set<String> userPackages = ConcurrentHashMap.newKeySet();
		/**
		 * Written by extractMainClassPackage before any task is submitted and then only read by
		 * the tasks; null means no package narrowing.
		 */
		String[] mainClassPackageParts;
		final ExecutorCompletionService<Integer> executor;
		final ExecutorService _executor;
		/**
		 * Counts submit calls on the calling thread; close takes this many completed futures.
		 */
		int tasksCount;
		boolean isSpringBoot;

		UPContext() {
			executor = new ExecutorCompletionService<Integer>(
					_executor = Executors.newFixedThreadPool(NO_OF_TASKS));
		}

		void submit(Callable<Integer> c) {
			executor.submit(c);
			tasksCount++;
		}

		int provisionTaskId() {
			return taskIdCounter.getAndIncrement();
		}

		@Override
		public final void close() throws IOException {
			if (logger.shouldLog(Level.FINER)) {
				logger.finer("awating " + tasksCount + " tasks");
			}

			// take blocks until the next task finishes and get rethrows a task's failure; the
			// catch keeps one failed task from stopping the wait for the rest.
			for (int i = 0; i < tasksCount; i++) {
				try {
					int taskId = executor.take().get();
					if (logger.shouldLog(Level.FINER)) {
						logger.finer("finshed extracting user packages from task " + taskId);
					}
					taskIdCounter.set(0);
				} catch (Throwable t) {
					if (logger.shouldLog(Level.FINER)) {
						logger.log(Level.SEVERE, "failed to shutdown user package scanning executors service", t);
					}
				}
			}
			_executor.shutdownNow();
		}

	}

	private final static class UserPackagesScanner {
		private final static String BOOT_INF_CLASSES = "BOOT-INF/classes/";

		/**
		 * sun.java.command holds the main class or jar path followed by program arguments, so
		 * "app.jar --port 80" scans app.jar and "com.acme.Main x" loads com.acme.Main and scans
		 * where it came from; tokens starting with "-" are passed over.
		 */
		public final static String[] scan4userPackages() throws Throwable {
			String cmd = System.getProperty("sun.java.command");
			Set<String> userPackages = null;
			boolean jarContext = false;
			String path = cmd;
			if (cmd != null) {
				String[] args = cmd.split("\\s+");
				for (String arg : args) {
					if (arg.endsWith(".jar")) {
						jarContext = true;
						path = arg;
						break;
					} else if (arg.startsWith("-") || arg.startsWith("-D")) {
						continue;
					} else {
						path = arg;
						break;
					}
				}

				if (jarContext) {
					userPackages = scanJar4userPackages(path);
				} else {
					userPackages = scanDir4userPackages(path, false);
				}
			}

			if (userPackages == null) {
				return null;
			}

			return userPackages.stream().toArray(String[]::new);
		}

		/**
		 * Start-Class is checked before Main-Class; this must run before tasks are submitted,
		 * because they read ctx.mainClassPackageParts.
		 */
		private final static void extractMainClassPackage(JarFile jarFile, UPContext ctx) throws Throwable {
			String[] mainClassPackageParts = null;
			Manifest manifest = jarFile.getManifest();
			if (manifest != null) {
				String mainClassPackage = manifest.getMainAttributes().getValue("Start-Class");
				if (mainClassPackage == null) {
					mainClassPackage = manifest.getMainAttributes().getValue("Main-Class");
				}
				if (mainClassPackage != null && mainClassPackage.lastIndexOf('.') != -1) {
					// Cuts the simple class name off, so "com.acme.app.Main" becomes
					// "com.acme.app". A class name with no dot is in the default package and is
					// skipped here.
					mainClassPackage = mainClassPackage.substring(0, mainClassPackage.lastIndexOf('.'));
					ctx.userPackages.add(mainClassPackage);
					mainClassPackageParts = mainClassPackage.split("\\.");
				}
				// Stays null when the manifest names no main class or one in the default package;
				// isUserPackage then accepts every candidate.
				ctx.mainClassPackageParts = mainClassPackageParts;
			}
		}

		/**
		 * Returns null when the file is missing; otherwise the returned set is complete, because
		 * ctx.close blocks until every task has finished.
		 */
		private final static Set<String> scanJar4userPackages(String path) throws Throwable {
			Path jarPath = Paths.get(path);

			if (!Files.exists(jarPath)) {
				logger.severe("jar " + path + " does not exist - aborting user packages scan");
				return null;
			}

			UPContext ctx = null;

			try {
				ctx = new UPContext();
				try (JarFile jarFile = new JarFile(jarPath.toFile())) {
					String scanPrefix = "";
					// With this entry only names under BOOT-INF/classes/ are recorded, and
					// isUserPackage then accepts every one of them.
					JarEntry bootInf = jarFile.getJarEntry(BOOT_INF_CLASSES);
					if (bootInf != null) {
						scanPrefix = BOOT_INF_CLASSES;
						ctx.isSpringBoot = true;
					}
					extractMainClassPackage(jarFile, ctx);
					scan4userPackages(jarPath, scanPrefix, ctx);
				}
			} finally {
				// In the finally block so the pool is awaited and shut down even when reading the
				// manifest throws.
				ctx.close();
			}

			return ctx.userPackages;
		}

		/**
		 * Returns right after submitting; each task opens its own JarFile on the same file and
		 * walks all entries, but processes only its own share, and results are awaited in
		 * ctx.close.
		 */
		private final static void scan4userPackages(Path jarPath, String scanPrefix, UPContext ctx)
				throws Throwable {
			for (int i = 0; i < UPContext.NO_OF_TASKS; i++) {
				ctx.submit(() -> {
					int taskId = ctx.provisionTaskId();
					AtomicInteger fileCounter = new AtomicInteger();
					AtomicInteger handledFileCounter = new AtomicInteger();

					try (JarFile jf = new JarFile(jarPath.toFile())) {
						Enumeration<JarEntry> entries = jf.entries();
						while (entries.hasMoreElements()) {
							JarEntry entry = entries.nextElement();

							// Entries count from 1, so the task with id 1 takes entries 1, 5, 9
							// and the task with id 0 takes 4, 8, 12.
							String name = entry.getName();
							// each task handles every NO_OF_TASKS-th entry
							if (fileCounter.incrementAndGet() % UPContext.NO_OF_TASKS != taskId) {
								continue;
							}
							handledFileCounter.incrementAndGet();
							// Only .class files and nested .jar files go further;
							// module-info.class is skipped because, having no '/', it would
							// otherwise be recorded whole as the package "module-info.class".
							if ((name == null && entry.isDirectory())
									|| (name.equals("module-info.class")
											|| !(name.endsWith(".class") || name.endsWith(".jar")))) {
								continue;
							}
							if (logger.shouldLog(Level.FINEST)) {
								logger.finest(Thread.currentThread() + " --> " + name);
							}

							try {
								// Nested jars, such as libraries packed inside a Spring Boot jar,
								// are read inline on this task's thread; a failure is logged and
								// the walk continues.
								if (name.endsWith(".jar")) {
									try {
										scanInnerJar4userPackages(jf.getInputStream(entry), name, ctx);
										if (logger.shouldLog(Level.FINER)) {
											logger.finer("user package scanning finished for " + name);
										}
									} catch (Throwable t) {
										logger.log(Level.SEVERE, "failed to scan file " + name + ", skipping", t);
									}
									if (logger.shouldLog(Level.FINER)) {
										logger.finer("submitted jar user package scan task " + name);
									}
									continue;
								}

								scanJarEntry4UserPackage(name, scanPrefix, ctx.isSpringBoot, ctx);
							} catch (Throwable t) {
								logger.log(Level.SEVERE, "failed to scan file " + name + ", skipping", t);
							}
						}

						if (logger.shouldLog(Level.FINEST)) {
							logger.finest(Thread.currentThread() + " handled Files: " + handledFileCounter.get());
						}

						// The id is returned only so close can log which task finished.
						return taskId;
					}
				});
			}
		}

		/**
		 * Scans a jar nested in the main archive for user packages; runs within
		 * an executor task.
		 */
		private final static void scanInnerJar4userPackages(
				final InputStream is,
				final String filename,
				final UPContext ctx) throws Throwable {

			// Every entry name, directories included, goes through with an empty prefix and
			// isSpringBoot false, so only the main-class prefix check filters them;
			// "META-INF/MANIFEST.MF" yields "META-INF", which is rejected unless no main class is
			// known.
			try (ZipInputStream zis = new ZipInputStream(is)) {
				ZipEntry entry = null;

				while ((entry = zis.getNextEntry()) != null) {
					String name = entry.getName();
					scanJarEntry4UserPackage(name, "", false, ctx);
				}
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Failed to open zipinputstream for " + filename, t);
			}
		}

		/**
		 * For example "BOOT-INF/classes/com/acme/app/Main.class" with the BOOT-INF prefix yields
		 * "com.acme.app", which is then kept if isUserPackage accepts it.
		 */
		private final static void scanJarEntry4UserPackage(
				String name,
				final String scanPrefix,
				final boolean isSpringBoot,
				final UPContext ctx) throws Throwable {
			// The empty check also guards the charAt(0) below.
			if (name.isEmpty() || !name.startsWith(scanPrefix)) {
				return;
			}

			if (name.charAt(0) == '/') {
				name = name.substring(1);
			}
			String aPackage = extractPackageFromInternalJarPath(name, scanPrefix);
			if (!ctx.userPackages.contains(aPackage) && isUserPackage(aPackage, ctx.mainClassPackageParts, isSpringBoot)) {
				ctx.userPackages.add(aPackage);
			}
		}

		/**
		 * Compares the first segments, up to three of them, with the main-class package: for
		 * com.acme.app.web the depth is 3, so com.acme.app.db passes, com.acme.other fails and
		 * com.acme fails for being too short; for a main package "app", any candidate starting
		 * with app passes.
		 */
		private final static boolean isUserPackage(String candidate, String[] mainClassPackageParts, boolean isSpringBoot) {
			if (isSpringBoot || mainClassPackageParts == null) {
				return true;
			}

			String[] candidateParts = candidate.split("\\.");
			int minMatchDepth = mainClassPackageParts.length < 3 ? mainClassPackageParts.length : 3;
			if (candidateParts.length < minMatchDepth) {
				return false;
			}

			for (int i = 0; i < minMatchDepth; i++) {
				if (!candidateParts[i].equals(mainClassPackageParts[i])) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Drops the prefix and the file name and turns '/' into '.'. For
		 * "BOOT-INF/classes/Foo.class" the last '/' lies before the prefix end, so substring
		 * throws and "" is returned; a name with no '/' keeps the whole remainder.
		 */
		private final static String extractPackageFromInternalJarPath(String path, String prefix) {
			int prefixLength = prefix.length();
			int lastIndexOfPathSeparator = path.lastIndexOf('/');
			lastIndexOfPathSeparator = lastIndexOfPathSeparator == -1 ? path.length() : lastIndexOfPathSeparator;

			try {
				return path.substring(prefixLength, lastIndexOfPathSeparator).replace('/', '.');
			} catch (Throwable t) {
				logger.log(Level.SEVERE, t.getMessage(), t);
			}

			return "";
		}

		/**
		 * With actuallyaDir false the argument is a class name, loaded so its code-source location
		 * can be scanned; any failure, including an unknown class, is logged and gives null.
		 */
		private final static Set<String> scanDir4userPackages(String className, boolean actuallyaDir)
				throws Throwable {
			try {
				String clsLocation = null;
				if (!actuallyaDir) {
					Class<?> cls = Class.forName(className);
					clsLocation = cls.getProtectionDomain().getCodeSource().getLocation().getPath();
				} else {
					clsLocation = className;
				}
				// On Windows, a leading '/' before the drive letter is removed before the path is
				// made absolute.
				if (clsLocation.charAt(0) == '/' && File.separatorChar == '\\') {
					clsLocation = clsLocation.substring(1);
				}
				clsLocation = Paths.get(clsLocation).toAbsolutePath().toString();
				// The trailing separator makes clsLocationLen cover it, so /app/classes/ and the
				// file /app/classes/com/acme/Main.class give the package "com.acme".
				if (!clsLocation.endsWith(File.separator) && !clsLocation.endsWith(".jar")) {
					clsLocation = clsLocation + File.separator;
				}
				int clsLocationLen = clsLocation.length();
				Path clsLocationPath = Paths.get(clsLocation);

				if (logger.shouldLog(Level.FINEST)) {
					logger.finest("class Location : " + clsLocation);
				}

				// A directory is walked for .class files; a jar location, as when the main class
				// was loaded from a jar, is handed to the jar scan; anything else reaches the
				// throw below and ends as null.
				if (Files.isDirectory(clsLocationPath)) {
					try (Stream<Path> fileAndDirs = Files.walk(clsLocationPath)
							.filter(p -> p.toString().endsWith(".class"))) {
						return fileAndDirs.map(p -> {
							String path = p.toAbsolutePath().toString();
							int lastIndexOfSeparator = path.lastIndexOf(File.separatorChar);
							return path.substring(clsLocationLen, lastIndexOfSeparator)
								.replace(File.separatorChar, '.');
						}).collect(Collectors.toSet());
					}
				} else if (clsLocation.endsWith(".jar")) {
					return scanJar4userPackages(clsLocation);
				}

				throw new IllegalArgumentException("java command format is unknown " + clsLocation);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, t.getMessage(), t);
				return null;
			}
		}
	}

	/**
	 * Scans the class path for maven dependencies.
	 * <p>
	 * 1. Extract class path info and its distribution among PathElements.
	 * This can be either directory with series of jar files or a direct path
	 * to jar file<br>
	 * 2 Process PathElements:
	 * <ul>
	 * <li>a. For every jar-file: search pom.properties inside jar. If not
	 * found try to derive Maven Dependency from simple name (for example
	 * "hibernate-core-3.2.2.ga.jar")</li>
	 * <li>b. For DirectoryPathElement: search pom.properties both in directory
	 * and its sub jar files</li>
	 * </ul>
	 */
	private final static class MavenDependenciesScanner {
		/**
		 * Scans the class path and returns the dependencies in the format
		 * "groupId:artifactId:version".
		 */
		public final static String[] scan() throws Throwable {
			Set<String> classPath = getClassPath();
			String[] dependencies = scan(classPath);

			if (logger.shouldLog(Level.FINER)) {
				logger.info("found " + dependencies.length + " dependencies");
				Arrays.stream(dependencies).forEach(System.out::println);

				logger.info("\ndependenceies without group Id or version");
				// Coordinates derived from a file name have an empty group and start with ':',
				// while a missing version leaves a trailing ':'.
				Arrays.stream(dependencies).filter(d -> d.charAt(0) == ':' || d.charAt(d.length() - 1) == ':').forEach(System.out::println);
			}

			return dependencies;
		}

		/**
		 * Uses the JVM's reported class path, split on the platform separator; the set drops
		 * repeated elements.
		 */
		private final static Set<String> getClassPath() {
			String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
			return Arrays.stream(classPath.split(File.pathSeparator)).collect(Collectors.toSet());
		}

		private final static String[] scan(Collection<String> classPath) throws Throwable {
			Set<MvnDependency> dependencies = new HashSet<>();

			for (String cpElement : classPath) {
				if (cpElement.endsWith("*") || !cpElement.endsWith(".jar")) {
					scanDirectory(cpElement, dependencies);
				} else if (cpElement.endsWith(".jar")) {
					scanJar(Paths.get(cpElement), dependencies);
				} else {
					if (logger.shouldLog(Level.WARNING)) {
						logger.warning("unknown classpath element format, ignoring " + cpElement);
					}
				}
			}

			return dependencies.stream().map(m -> m.toString()).toArray(String[]::new);
		}

		/**
		 * A trailing "*" is cut off and then only the jars listed directly in the directory are
		 * scanned; a plain directory is also searched at any depth for pom.properties files. A
		 * missing path is skipped with a warning.
		 */
		private final static void scanDirectory(String directory, Set<MvnDependency> dependencies) throws Throwable {
			boolean scanClasses = false;
			if (!directory.endsWith("*")) {
				scanClasses = true;
			} else {
				directory = directory.substring(0, directory.length() - 1);
			}
			Path dirPath = Paths.get(directory);

			if (!Files.exists(dirPath)) {
				if (logger.shouldLog(Level.WARNING)) {
					logger.warning("not a valid dir, skipping scan " + dirPath);
				}
				return;
			}

			try (Stream<Path> s = Files.list(dirPath)) {
				// The suffix test has no dot and is case-sensitive, so "x.jar" and "X.JAR" pass
				// but "x.Jar" does not.
				s.filter(f -> (f.toString().endsWith("jar") || f.toString().endsWith("JAR"))).forEach(p -> {
					try {
						scanJar(p, dependencies);
					} catch (Throwable t) {
						logger.log(Level.SEVERE, t.getMessage(), t);
					}
				});
			}

			if (scanClasses) {
				try (Stream<Path> files =
					Files.find(
							dirPath,
							Integer.MAX_VALUE,
							(path, attr) -> path.toString().contains("pom.properties"))) {

					files.forEach(p -> {
						try {
							MvnDependency dependency = readPomProperties(p);
							dependencies.add(dependency);
						} catch (IOException ioe) {
							logger.log(Level.SEVERE, ioe.getMessage(), ioe);
						}
					});
				}
			}
		}

		/**
		 * Accepts a URL whose file part ends in "jar", or the "outer!/inner.jar" form where the
		 * part after "!/" ends in ".jar".
		 */
		private final static boolean accept(URL url) {
			String fileName = url.getFile();

			if (fileName.endsWith("jar")) {
				return true;
			}

			String[] fileNameParts = fileName.split("!/");

			if (fileNameParts.length == 2 && fileNameParts[ 1 ].endsWith(".jar")) {
				return true;
			}

			return false;
		}

		private final static void scanJar(Path path, Set<MvnDependency> dependencies) throws Throwable {
			scanJar(path.toUri().toURL(), dependencies);
		}

		private final static void scanJar(URL url, Set<MvnDependency> dependencies) throws Throwable {
			if (!accept(url)) {
				if (logger.shouldLog(Level.FINER)) {
					logger.finer(url.getFile() + " is not a valid jar, aborting ");
				}
				return;
			}

			if (logger.shouldLog(Level.FINEST)) {
				logger.finest("scanning artifact " + url);
			}

			// The stream is closed here; recursive is true so jars packed inside this one are
			// scanned too.
			try (InputStream is = url.openStream()) {
				scanJar(url.getFile(), is, dependencies, true);
			}
		}

		/**
		 * For "hibernate-core-3.2.2.ga.jar" the extension goes at the last '.', giving
		 * "hibernate-core-3.2.2.ga", then the last '-' splits it into artifact "hibernate-core"
		 * and version "3.2.2.ga" with an empty group; "foo-1.0-SNAPSHOT.jar" splits into "foo-1.0"
		 * and "SNAPSHOT". A name with no '.' makes substring throw, which is logged and nothing is
		 * added.
		 */
		private final static void deriveDependencyFromFileName(String path, Set<MvnDependency> dependencies) {
			try {

				String fileName = new File(path).getName();
				int indexOfExtension = fileName.lastIndexOf('.');
				fileName = fileName.substring(0, indexOfExtension);
				int lastIndexOfHyphen = fileName.lastIndexOf('-');
				String artifactId;
				String version;
				if (lastIndexOfHyphen != -1) {
					artifactId = fileName.substring(0, lastIndexOfHyphen);
					version = fileName.substring(lastIndexOfHyphen + 1);
				} else {
					artifactId = fileName;
					version = "";
				}

				MvnDependency dependency = new MvnDependency("", artifactId, version);
				dependencies.add(dependency);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "failed to derive dependency coordinates from file name " + path, t);
			}
		}

		/**
		 * Reads entries in order: each pom.properties adds one dependency, and recursive true
		 * keeps going while false stops at the first. Nested .jar entries are read into memory and
		 * scanned with recursive false, so nesting goes one level deep. When this level has no
		 * pom.properties of its own, the file name is parsed instead, even if a nested jar had
		 * one.
		 */
		private static void scanJar(String path, InputStream is, Set<MvnDependency> dependencies, boolean recursive)
				throws Throwable {

			boolean hasPomProperties = false;
			try {
				try (ZipInputStream jis = new ZipInputStream(is)) {
					ZipEntry entry = null;

					while ((entry = jis.getNextEntry()) != null) {
						String name = entry.getName();

						if (name.endsWith("pom.properties")) {

							try {
								// Set before reading, so a pom.properties that fails to load still
								// prevents the file-name fallback.
								hasPomProperties = true;
								if (logger.shouldLog(Level.FINEST)) {
									logger.finest(path + " reading entry " + path + "/" + name);
								}

								MvnDependency dependency = readPomProperties(jis, entry);
								dependencies.add(dependency);

								if (recursive) {
									continue;
								} else {
									break;
								}
							} catch (IOException ioe) {
								logger.log(Level.SEVERE, "Failed to read pom.properties", ioe);
							} finally {
								jis.closeEntry();
							}
						} else if (recursive && name.endsWith(".jar")) {
							try (InputStream entryIs = readZipEntry(jis, entry)) {
								scanJar(name, entryIs, dependencies, false);
							} finally {
								jis.closeEntry();
							}
						}
					}
				}
			} catch (Throwable t) {
				// Failures opening or reading the archive are logged, and the file-name fallback
				// below still runs.
				logger.log(Level.SEVERE, "Failed to open zipinputstream for " + path, t);
			}

			if (!hasPomProperties) {
				if (logger.shouldLog(Level.FINEST)) {
					logger.finest("jar " + path + " has no pom properties, extracting artifact Id and version from file name");
				}
				deriveDependencyFromFileName(path, dependencies);
			}
		}

		private final static MvnDependency readPomProperties(ZipInputStream jis, ZipEntry entry) throws IOException {
			try (InputStream entryIs = readZipEntry(jis, entry)) {
				return readPomProperties(entryIs);
			}
		}

		private final static MvnDependency readPomProperties(Path path) throws IOException {
			try (InputStream is = Files.newInputStream(path)) {
				return readPomProperties(is);
			}
		}

		/**
		 * A key missing from the file becomes a null field, which toString prints as "null".
		 */
		private final static MvnDependency readPomProperties(InputStream is) throws IOException {
			Properties pomProps = new Properties();
			pomProps.load(is);
			MvnDependency dep = new MvnDependency(
					pomProps.getProperty("groupId"),
					pomProps.getProperty("artifactId"),
					pomProps.getProperty("version"));
			return dep;
		}

		/**
		 * Reads from the stream's current position to its end, which for a ZipInputStream is the
		 * end of the current entry. The returned stream reads BOUS's own array rather than a copy;
		 * reset only sets the count to zero, so later writes reuse that same array.
		 */
		private final static InputStream readZipEntry(InputStream is, ZipEntry entry) throws IOException {
			try {
				int len = 0;

				while ((len = is.read(BUFFER)) > -1) {
					BOUS.write(BUFFER, 0, len);
				}

				ByteArrayInputStream bis = new ByteArrayInputStream(BOUS.getBuffer(), 0, BOUS.getLen());

				return bis;
			} finally {
				BOUS.reset();
			}
		}
	}

	/**
	 * equals and hashCode cover all three fields and allow nulls, so the HashSet in scan keeps one
	 * copy of a dependency found through several class-path elements.
	 */
	public final static class MvnDependency {
		private String group;
		private String name;
		private String version;

		public MvnDependency(String group, String name, String version) {
			this.group = group;
			this.name = name;
			this.version = version;
		}

		@Override
		public final String toString() {
			// For example group "org.hibernate", name "hibernate-core" and version "3.2.2.ga" give
			// "org.hibernate:hibernate-core:3.2.2.ga".
			return group + ":" + name + ":" + version;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ( (group == null) ? 0 : group.hashCode() );
			result = prime * result + ( (name == null) ? 0 : name.hashCode() );
			result = prime * result + ( (version == null) ? 0 : version.hashCode() );
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MvnDependency other = (MvnDependency) obj;
			if (group == null) {
				if (other.group != null)
					return false;
			} else if (!group.equals(other.group))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (version == null) {
				if (other.version != null)
					return false;
			} else if (!version.equals(other.version))
				return false;
			return true;
		}
	}

	/**
	 * Exposes the internal array and byte count without copying, for readZipEntry.
	 */
	private static final class CustomByteArrayOutputStream extends ByteArrayOutputStream {
		public final byte[] getBuffer() {
			return this.buf;
		}

		public final int getLen() {
			return this.count;
		}
	}

	/**
	 * Every check goes through shouldLog against the configured level; whatever passes is still
	 * subject to the java.util.logging logger's own level and handlers.
	 */
	private static final class Logger {
		// Hides ArtifactsScanner.logger, so the methods below write through java.util.logging
		// instead of calling themselves.
		private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ArtifactsScanner.class.getName());
		/**
		 * Parsed once when the class loads, defaulting to INFO; Level.parse throws for a name it
		 * does not know.
		 */
		private static Level logLevel = initLoggingLevel();
		private int levelInt = logLevel.intValue();

		private final static Level initLoggingLevel() {
			String levelName = System.getProperty("artifact.scanner.log.level", "INFO");
			return Level.parse(levelName);
		}

		/**
		 * True when the requested level is at least as severe as the configured one: with INFO
		 * (800) configured, FINER (400) is false and SEVERE (1000) is true.
		 */
		final boolean shouldLog(Level level) {
			return levelInt <= level.intValue();
		}

		/**
		 * Writes the message at INFO and then the throwable with its stack trace at SEVERE.
		 */
		final void log(Level level, String msg, Throwable t) {
			if (shouldLog(level)) {
				logger.info(msg);
				logger.log(Level.SEVERE, t.getMessage(), t);
			}
		}

		final void severe(String msg) {
			if (shouldLog(Level.SEVERE)) {
				logger.info(msg);
			}
		}

		final void warning(String msg) {
			if (shouldLog(Level.WARNING)) {
				logger.warning(msg);
			}
		}

		final void info(String msg) {
			if (shouldLog(Level.INFO)) {
				logger.info(msg);
			}
		}

		final void finer(String msg) {
			if (shouldLog(Level.FINER)) {
				logger.finer(msg);
			}
		}

		final void finest(String msg) {
			if (shouldLog(Level.FINEST)) {
				logger.finest(msg);
			}
		}
	}
}
