package ru.solsalin.build;

import java.util.HashMap;
import java.util.Map;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.RepositoryUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.DependencyNode;

/**
 * androidx modules pin their siblings with exact ranges, and Maven's nearest-wins then picks
 * versions too old for the others. Before the build, the whole graph is collected and the highest
 * version seen of each library is written into the project's dependencyManagement, until it holds.
 */
@Named("aar")
@Singleton
public class AarLifecycle extends AbstractMavenLifecycleParticipant {
    static volatile MavenSession session;

    @Inject
    private RepositorySystem system;

    @Override
    public void afterSessionStart(MavenSession s) { session = s; }

    @Override
    public void afterProjectsRead(MavenSession s) {
        session = s;
        for (MavenProject p : s.getProjects()) {
            try {
                int round = 0;
                while (round < 8 && raise(s, p)) round++;
                System.out.println("[aar] " + p.getArtifactId() + ": versions raised in " + round + " rounds, " + p.getDependencyManagement().getDependencies().size() + " managed");
            } catch (Exception e) {
                throw new IllegalStateException("aar: versions of " + p.getArtifactId() + ": " + e, e);
            }
        }
    }

    private boolean raise(MavenSession s, MavenProject p) throws Exception {
        DefaultRepositorySystemSession raw = new DefaultRepositorySystemSession(s.getRepositorySession());
        raw.setDependencyGraphTransformer(null);
        ArtifactTypeRegistry types = raw.getArtifactTypeRegistry();
        CollectRequest req = new CollectRequest();
        req.setRepositories(p.getRemoteProjectRepositories());
        for (Dependency d : p.getDependencies()) req.addDependency(RepositoryUtils.toDependency(d, types));
        if (p.getDependencyManagement() == null) p.getModel().setDependencyManagement(new DependencyManagement());
        DependencyManagement dm = p.getDependencyManagement();
        for (Dependency d : dm.getDependencies()) req.addManagedDependency(RepositoryUtils.toDependency(d, types));
        Map<String, String> highest = new HashMap<>();
        walk(system.collectDependencies(raw, req).getRoot(), highest);
        Map<String, Dependency> managed = new HashMap<>();
        for (Dependency d : dm.getDependencies()) managed.put(d.getGroupId() + ":" + d.getArtifactId() + ":" + d.getType(), d);
        boolean changed = false;
        for (Map.Entry<String, String> e : highest.entrySet()) {
            for (String type : new String[] {"jar", "aar"}) {
                Dependency d = managed.get(e.getKey() + ":" + type);
                if (d != null && new ComparableVersion(d.getVersion()).compareTo(new ComparableVersion(e.getValue())) >= 0) continue;
                if (d == null) {
                    d = new Dependency();
                    String[] ga = e.getKey().split(":");
                    d.setGroupId(ga[0]);
                    d.setArtifactId(ga[1]);
                    d.setType(type);
                    dm.addDependency(d);
                }
                d.setVersion(e.getValue());
                changed = true;
            }
        }
        return changed;
    }

    private static void walk(DependencyNode node, Map<String, String> highest) {
        if (node.getArtifact() != null) {
            String key = node.getArtifact().getGroupId() + ":" + node.getArtifact().getArtifactId();
            String v = node.getArtifact().getVersion();
            String old = highest.get(key);
            if (old == null || new ComparableVersion(v).compareTo(new ComparableVersion(old)) > 0) highest.put(key, v);
        }
        for (DependencyNode c : node.getChildren()) walk(c, highest);
    }
}
