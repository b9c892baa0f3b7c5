/*
 * Runs as one straight pass. main first unpacks the AARs. normalize then rewrites the unpacked res
 * files in place, so later runs see already rewritten files. buildFrameworkExtra and run produce
 * the extra framework package and the app's R.java. writeLibraryRClasses then edits the aapt
 * output. Marker files under target/classes and target/test-classes are the only state kept
 * between runs: they let an AAR be skipped once it has been unpacked. Any failing step throws and
 * stops the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android resource step of a plain Maven build (run with the JDK's source launcher:
 * java tools/AarRes.java BASEDIR BUILDDIR RPACKAGE).
 *
 * 1. Unpacks every AAR that maven-dependency-plugin listed in target/aar-main.txt (compile+runtime)
 *    and target/aar-all.txt (all scopes) into target/aar/NAME; puts the classes of their
 *    classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes (test-only).
 * 2. Rewrites the few aapt2-only constructs in the AARs' res/ that Debian's aapt 10 rejects:
 *    {@code <id name=x/>}, {@code <macro>} (inlined), an attr listed twice in one declare-styleable.
 * 3. Builds target/fw-extra.apk: a resource package "android" (id 0x01) that holds the public
 *    android:attr entries of API 30-35 (names and ids from tools/android-public-api30-35.txt,
 *    read off android.R.attr of android-all 15), so that aapt, given it with -I after the
 *    API 29 framework-res.apk, resolves e.g. android:lStar used by androidx.core >= 1.7.
 * 4. Runs aapt: R.java for the R package and every library package, and target/app-resources.ap_.
 * 5. Writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AarRes {
  /**
   * Used for an attr line of the API list that has no third column, so the placeholder attr
   * accepts any of these value kinds.
   */
  static final String GENERIC_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";

  /**
   * The steps must run in this order: normalize needs the unpacked res dirs, aapt needs the
   * normalized files and fw-extra.apk, and writeLibraryRClasses needs the R.java that aapt has
   * just written.
   */
  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath();
    Path out = Paths.get(args[1]).toAbsolutePath();
    // A missing third argument and "-" both mean the R package comes from the app manifest.
    String rPackage = args.length > 2 ? args[2] : "-";
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path assets = base.resolve("src/main/assets");
    String framework = env("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
    String aapt = env("AAPT", "aapt");
    // Only the framework apk is checked here; a missing aapt binary shows up when run starts it.
    if (!Files.isRegularFile(Paths.get(framework))) {
      throw new IllegalStateException(framework + " missing: apt-get install -y aapt android-framework-res");
    }

    // readList gives an empty list for a missing file. The loop walks aar-all only, and mainSet
    // just decides whether an AAR's classes go to classes or test-classes.
    List<Path> mainAars = readList(out.resolve("aar-main.txt"));
    List<Path> allAars = readList(out.resolve("aar-all.txt"));
    Set<Path> mainSet = new HashSet<>(mainAars);
    Path aarDir = out.resolve("aar");
    Path classes = out.resolve("classes");
    Path testClasses = out.resolve("test-classes");
    Files.createDirectories(aarDir);

    List<Path> resDirs = new ArrayList<>();
    Set<String> packages = new TreeSet<>();
    for (Path aar : allAars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = aarDir.resolve(name);
      Path dest = mainSet.contains(aar) ? classes : testClasses;
      // For example, appcompat-1.6.1.aar gets the marker .aar-appcompat-1.6.1 in its destination.
      // If the marker is there, nothing is unpacked again, but the res and R.txt left in
      // target/aar from the earlier run are still used below.
      Path marker = dest.resolve(".aar-" + name);
      if (!Files.exists(marker)) {
        // The old unpack is wiped first so that files from an interrupted run don't linger;
        // normalize then redoes its rewrites on the fresh copy.
        deleteTree(dir);
        unzip(aar, dir);
        for (Path jar : jarsOf(dir)) {
          unzip(jar, dest);
        }
        // Every unpacked jar writes its manifest and module descriptor to the same place in dest,
        // each overwriting the last; they are deleted so that none of them stays in the output
        // classes.
        Files.deleteIfExists(dest.resolve("META-INF/MANIFEST.MF"));
        Files.deleteIfExists(dest.resolve("module-info.class"));
        // The marker is written last, so a failure partway through leaves no marker and the next
        // run starts that AAR over.
        Files.createFile(marker);
      }
      Path res = dir.resolve("res");
      // The old support library's resources repeat AndroidX's under other formats: its AARs give
      // classes only, their R resolving through AndroidX's same-named resources.
      boolean supportLibrary = aar.toString().replace('\\', '/').contains("/com/android/support/");
      // A res folder that holds only empty subfolders counts as no resources.
      boolean hasRes = !supportLibrary && Files.isDirectory(res) && hasFiles(res);
      Path rTxt = dir.resolve("R.txt");
      // An AAR with symbols but no resources still gets a library R below, so its bytecode's R
      // references resolve.
      boolean hasSymbols = Files.isRegularFile(rTxt) && Files.size(rTxt) > 0;
      if (hasRes) {
        resDirs.add(res);
      }
      if (hasRes || hasSymbols) {
        // A manifest without a package attribute adds nothing; the TreeSet drops duplicate
        // packages and sorts them.
        String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
        if (pkg != null) {
          packages.add(pkg);
        }
      }
    }
    // This runs once over all res dirs because a macro defined in one AAR may be used in another.
    normalize(resDirs);

    Path fwExtra = buildFrameworkExtra(base, out, aapt);

    Path gen = out.resolve("generated-sources/aapt");
    Files.createDirectories(gen);
    Path apk = out.resolve("app-resources.ap_");
    // -m writes R.java under package folders in -J. --auto-add-overlay lets a later -S add
    // resources that the first one lacks. aapt's own help says the first -S match wins, so the
    // app's res comes before the AARs'.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(), "-S", appRes.toString()));
    for (Path r : resDirs) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    // fw-extra.apk goes before the API 29 framework so that attrs newer than API 29 resolve
    // through it.
    cmd.addAll(List.of("-I", fwExtra.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
    String appPackage = manifestPackage(manifest);
    String rPkg = "-".equals(rPackage) ? appPackage : rPackage;
    // The R package is removed so that no library stub overwrites the R.java that aapt writes
    // there.
    packages.remove(rPkg);
    // With --custom-package, aapt puts R.java under rPackage instead of the manifest package,
    // which is why rPkg follows the same choice.
    if (!"-".equals(rPackage)) {
      cmd.addAll(List.of("--custom-package", rPackage));
    }
    if (Files.isDirectory(assets)) {
      cmd.addAll(List.of("-A", assets.toString()));
    }
    // The exact command is kept so it can be rerun by hand.
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    run(cmd);
    writeLibraryRClasses(gen, rPkg, packages);

    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // base and out were made absolute, so these paths hold wherever Robolectric reads the file
    // from.
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_merged_resources=" + appRes + "\n"
        + "android_merged_assets=" + assets + "\n"
        + "android_custom_package=" + rPkg + "\n");
    System.out.println("AarRes: " + allAars.size() + " AARs, " + resDirs.size() + " res dirs, R in "
        + rPkg + " + " + packages.size() + " library packages; " + apk);
  }

  /**
   * aapt's --extra-packages would write a full copy of R for each of ~50 library packages (over
   * 100 MB of source). Instead the app's R keeps its values, its nested classes lose "final", and
   * each library package gets an R whose nested classes extend the app's: the AAR bytecode's
   * getstatic androidx/core/R$id.foo resolves through the superclass (JVMS 5.4.3.2).
   */
  static void writeLibraryRClasses(Path gen, String rPkg, Set<String> packages) throws IOException {
    // For example, rPkg com.example.app gives gen/com/example/app/R.java.
    Path appR = gen.resolve(rPkg.replace('.', '/')).resolve("R.java");
    String src = Files.readString(appR, StandardCharsets.UTF_8);
    // Nested classes are matched with or without final, and their names are kept in file order for
    // the library stubs.
    Matcher m = Pattern.compile("public static (?:final )?class (\\w+) \\{").matcher(src);
    List<String> types = new ArrayList<>();
    while (m.find()) {
      types.add(m.group(1));
    }
    // Final classes can't be extended, and the library R classes below extend these.
    Files.writeString(appR, src.replace("public static final class ", "public static class "), StandardCharsets.UTF_8);
    for (String pkg : packages) {
      StringBuilder sb = new StringBuilder("/* Generated by tools/AarRes.java: resource ids live in ")
          .append(rPkg).append(".R. */\npackage ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
      for (String t : types) {
        // For example, this writes "public static class id extends com.example.app.R.id {}".
        sb.append("  public static class ").append(t).append(" extends ").append(rPkg).append(".R.").append(t).append(" {}\n");
      }
      sb.append("}\n");
      Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
    }
  }

  /** Rewrites aapt2-only syntax in the unpacked AAR resources (idempotent). */
  static void normalize(List<Path> resDirs) throws IOException {
    // This matches both <id name="x"/> and <id name="x"></id>.
    Pattern idTag = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    Pattern styleable = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    Pattern simpleAttr = Pattern.compile("\\s*<attr\\s+name=\"([^\"]+)\"\\s*/>");
    Map<String, String> macros = new LinkedHashMap<>();
    List<Path> xmlFiles = new ArrayList<>();
    for (Path res : resDirs) {
      try (Stream<Path> s = Files.walk(res)) {
        xmlFiles.addAll(s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()));
      }
    }
    for (Path f : xmlFiles) {
      // Every folder whose name starts with "values" (values-v21, values-night) gets the values
      // rewrites below; layouts, drawables and the like get only the @id rewrite.
      if (!f.getParent().getFileName().toString().startsWith("values")) {
        // aapt2 lets @id/x name an id made by @+id/x in any file; aapt 10 wants it made first
        String s = Files.readString(f, StandardCharsets.UTF_8);
        // Only @id right after a quote changes, so "@id/title" becomes "@+id/title" while
        // "@android:id/…" is left as it is.
        String t = s.replace("\"@id/", "\"@+id/");
        if (!t.equals(s)) {
          Files.writeString(f, t, StandardCharsets.UTF_8);
        }
        continue;
      }
      String s = Files.readString(f, StandardCharsets.UTF_8);
      // For example, <id name="tag"/> becomes <item type="id" name="tag"/>.
      String t = idTag.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
      // aapt 10 rejects a format on an android: attr inside declare-styleable ("already been defined")
      t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
          .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"")
          // aapt 10 allows a fraction (30%) in a dimen only with format="fraction"
          .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
              "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      Matcher m = macro.matcher(t);
      StringBuilder sb = new StringBuilder();
      // Each macro definition is cut out of the file and stored under its name with its body
      // trimmed; a later file defining the same name overwrites it.
      while (m.find()) {
        macros.put(m.group(1), m.group(2).trim());
        m.appendReplacement(sb, "");
      }
      m.appendTail(sb);
      t = sb.toString();
      Matcher ds = styleable.matcher(t);
      StringBuilder sb2 = new StringBuilder();
      // Within each declare-styleable, only self-closing attrs that carry just a name are
      // compared. The first one is kept, and a repeat of the same name is removed, along with its
      // leading whitespace.
      while (ds.find()) {
        Set<String> seen = new HashSet<>();
        Matcher am = simpleAttr.matcher(ds.group(2));
        StringBuilder body = new StringBuilder();
        while (am.find()) {
          am.appendReplacement(body, Matcher.quoteReplacement(seen.add(am.group(1)) ? am.group() : ""));
        }
        am.appendTail(body);
        ds.appendReplacement(sb2, Matcher.quoteReplacement(ds.group(1) + body + ds.group(3)));
      }
      ds.appendTail(sb2);
      t = sb2.toString();
      // Files are written only when something changed; a second run finds nothing to change and
      // writes nothing.
      if (!t.equals(s)) {
        Files.writeString(f, t, StandardCharsets.UTF_8);
      }
    }
    if (macros.isEmpty()) {
      return;
    }
    // Each pass replaces references with the current bodies. Entries are updated in map order, so
    // one pass can resolve several levels. A chain deeper than five passes reach keeps a @macro/
    // reference inside the text that gets inlined.
    for (int i = 0; i < 5; i++) { // macros may name macros
      for (Map.Entry<String, String> e : macros.entrySet()) {
        String v = e.getValue();
        for (Map.Entry<String, String> e2 : macros.entrySet()) {
          v = v.replace("@macro/" + e2.getKey(), e2.getValue());
        }
        e.setValue(v);
      }
    }
    Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path f : xmlFiles) {
      String s = Files.readString(f, StandardCharsets.UTF_8);
      // This pass scans all files again, so a macro defined in one AAR is inlined wherever any AAR
      // uses it.
      if (!s.contains("@macro/")) {
        continue;
      }
      Matcher m = ref.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        // A reference to an unknown macro stops the build rather than leaving the file for aapt to
        // reject.
        if (v == null) {
          throw new IllegalStateException("undefined macro " + m.group() + " in " + f);
        }
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb);
      Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
    }
  }

  /** A resource package named android, id 0x01, with the public attrs of API 30-35 at their real ids. */
  static Path buildFrameworkExtra(Path base, Path out, String aapt) throws Exception {
    Path dir = out.resolve("fw-extra");
    Path values = dir.resolve("res/values");
    Files.createDirectories(values);
    StringBuilder attrs = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // Each line reads TYPE/NAME ID, with an optional format as the third field. Blank lines, lines
    // of one field and # comments are skipped.
    for (String line : Files.readAllLines(base.resolve("tools/android-public-api30-35.txt"))) {
      String[] p = line.trim().split("\\s+");
      if (p.length < 2 || p[0].startsWith("#")) {
        continue;
      }
      String type = p[0].substring(0, p[0].indexOf('/'));
      String name = p[0].substring(p[0].indexOf('/') + 1);
      switch (type) {
        case "attr":
          attrs.append("  <attr name=\"").append(name).append("\" format=\"")
              .append(p.length > 2 ? p[2] : GENERIC_FORMAT).append("\"/>\n");
          break;
        case "color":
        case "drawable":
          // The values are placeholders: the package exists so that names resolve to the ids
          // pinned in public.xml.
          attrs.append("  <").append(type).append(" name=\"").append(name).append("\">#00000000</").append(type).append(">\n");
          break;
        case "dimen":
          attrs.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n");
          break;
        case "bool":
          attrs.append("  <bool name=\"").append(name).append("\">false</bool>\n");
          break;
        case "string":
          attrs.append("  <string name=\"").append(name).append("\"></string>\n");
          break;
        case "id":
          attrs.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
          break;
        default:
          // An unknown type is skipped before its public entry is written, so every public entry
          // has a matching definition.
          continue;
      }
      pub.append("  <public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(p[1]).append("\"/>\n");
    }
    Files.writeString(values.resolve("values.xml"), attrs + "</resources>\n");
    Files.writeString(values.resolve("public.xml"), pub + "</resources>\n");
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = out.resolve("fw-extra.apk");
    // -x tells aapt to build a non-application package, which, together with package="android",
    // gives it id 0x01.
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    return apk;
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The merged output is read to the end before waitFor, so a full pipe can't stall aapt.
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // aapt warns about the two framework packages' differing attr counts; that is expected.
    String shown = output.lines()
        .filter(l -> !l.contains("entry count inconsistent") && !l.contains("is beyond type entryCount"))
        .collect(Collectors.joining("\n"));
    if (!shown.isBlank()) {
      System.out.println(shown);
    }
    // The output is shown before the throw, so aapt's error message is visible.
    if (rc != 0) {
      throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
    }
  }

  /**
   * classes.jar comes first and libs jars follow in name order; since unzip replaces existing
   * files, a later jar's class wins over an earlier one with the same name.
   */
  static List<Path> jarsOf(Path dir) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(dir.resolve("classes.jar"))) {
      jars.add(dir.resolve("classes.jar"));
    }
    Path libs = dir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    return jars;
  }

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.isRegularFile(manifest)) {
      return null;
    }
    // Returns the first package="…" in the file, or null when there is none.
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static List<Path> readList(Path f) throws IOException {
    Set<Path> paths = new LinkedHashSet<>();
    if (Files.isRegularFile(f)) {
      // Entries may be separated by ':' or newlines. The LinkedHashSet drops repeats and keeps the
      // first order.
      for (String p : Files.readString(f).trim().split("[:\\n]")) {
        if (!p.isBlank()) {
          paths.add(Paths.get(p.trim()));
        }
      }
    }
    return new ArrayList<>(paths);
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      // Returns true as soon as any regular file turns up at any depth.
      return s.anyMatch(Files::isRegularFile);
    }
  }

  static void unzip(Path zip, Path dest) throws IOException {
    Files.createDirectories(dest);
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // An entry whose name climbs out of dest, such as ../x, fails the unpack instead of being
        // written outside it.
        Path target = dest.resolve(e.getName()).normalize();
        if (!target.startsWith(dest)) {
          throw new IOException("bad zip entry " + e.getName());
        }
        if (e.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          // Copies only the current entry's bytes, overwriting any file an earlier jar put there.
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (Files.exists(dir)) {
      try (Stream<Path> s = Files.walk(dir)) {
        // In reverse order, every child sorts before its parent folder, so each folder is already
        // empty when it is deleted.
        for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
          Files.delete(p);
        }
      }
    }
  }

  static String env(String k, String d) {
    String v = System.getenv(k);
    // An environment variable set to an empty string counts as unset.
    return v == null || v.isEmpty() ? d : v;
  }
}
