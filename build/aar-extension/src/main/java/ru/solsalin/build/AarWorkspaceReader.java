package ru.solsalin.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactRequest;

/**
 * For a jar asked of a library whose POM says packaging aar (Gradle-written POMs omit the type),
 * resolves the .aar, unpacks it once beside it (classes.jar, res/, R.txt, AndroidManifest.xml)
 * and hands out classes.jar.
 */
@Named("ide")
@Singleton
public class AarWorkspaceReader implements WorkspaceReader {
    private final WorkspaceRepository repository = new WorkspaceRepository("aar");

    @Inject
    private RepositorySystem system;

    public WorkspaceRepository getRepository() { return repository; }

    public List<String> findVersions(Artifact artifact) { return Collections.emptyList(); }

    public File findArtifact(Artifact a) {
        MavenSession session = AarLifecycle.session;
        if (session == null || !"jar".equals(a.getExtension()) || !a.getClassifier().isEmpty()) return null;
        File base = session.getRepositorySession().getLocalRepository().getBasedir();
        File dir = new File(base, a.getGroupId().replace('.', '/') + "/" + a.getArtifactId() + "/" + a.getBaseVersion());
        String name = a.getArtifactId() + "-" + a.getBaseVersion();
        File pom = new File(dir, name + ".pom");
        try {
            if (!pom.isFile() || !new String(Files.readAllBytes(pom.toPath()), "UTF-8").contains("<packaging>aar</packaging>")) return null;
            File out = new File(dir, name + "-aar");
            File classes = new File(out, "classes.jar");
            if (classes.isFile()) return classes;
            Artifact aar = new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "aar", a.getBaseVersion());
            File file = system.resolveArtifact(session.getRepositorySession(),
                new ArtifactRequest(aar, session.getCurrentProject().getRemoteProjectRepositories(), null)).getArtifact().getFile();
            unpack(file, out);
            return classes;
        } catch (Exception e) {
            throw new IllegalStateException("aar " + a + ": " + e, e);
        }
    }

    /** Unpacks into a fresh folder that is renamed into place, so parallel builds never see half of it. */
    private static void unpack(File aar, File out) throws IOException {
        File tmp = Files.createTempDirectory(out.getParentFile().toPath(), "unpack").toFile();
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                File f = new File(tmp, e.getName());
                if (!f.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) continue;
                if (e.isDirectory()) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Some AARs keep their classes in libs/*.jar: all of them go into the one classes.jar.
        File classes = new File(tmp, "classes.jar");
        List<File> parts = new ArrayList<>();
        if (classes.isFile()) parts.add(classes);
        File[] libs = new File(tmp, "libs").listFiles((d, n) -> n.endsWith(".jar"));
        if (libs != null) parts.addAll(Arrays.asList(libs));
        File joined = new File(tmp, "classes-joined.jar");
        Set<String> seen = new HashSet<>();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(joined))) {
            for (File part : parts) {
                try (ZipFile zip = new ZipFile(part)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.isDirectory() || !seen.add(e.getName())) continue;
                        jar.putNextEntry(new ZipEntry(e.getName()));
                        try (InputStream in = zip.getInputStream(e)) { in.transferTo(jar); }
                        jar.closeEntry();
                    }
                }
            }
        }
        Files.move(joined.toPath(), classes.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException raced) {
            if (!new File(out, "classes.jar").isFile()) throw raced;
        }
    }
}
