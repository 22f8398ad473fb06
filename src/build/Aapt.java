// Run by exec-maven-plugin in generate-sources as a JDK single-file program: java src/build/Aapt.java ...
// 1. unzip every .aar that dependency:copy-dependencies put in <aars>/<scope>/ into <work>/<scope>/<name>/
// 2. rewrite the two library-res constructs that Debian's aapt (Android 10) rejects
// 3. aapt package: app res first, then every library res dir; R.java for the app + each library package
// 3b. Debian's aapt aborts ("First type is not attr!") unless type 0x01 is attr or empty. When public.xml pins
//     attr elsewhere (0x7f04....), every other resource type must be pinned too: a generated overlay
//     pins each unpinned type with <public-padding> into a free type id (never 0x01)
// 3c. the app's assets go into the same resources apk (-A)
// 4. classes.jar (+ libs/*.jar) of compile/runtime aars -> target/classes, of test aars -> target/test-classes
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class Aapt {
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
  static final Pattern LSTAR = Pattern.compile("<attr name=\"android:lStar\"\\s*/>");
  static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] a) throws Exception {
    Map<String, String> o = new HashMap<>();
    // Arguments are read in pairs as "--key value". A trailing unpaired argument is ignored, and a
    // repeated key keeps its last value.
    for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i], a[i + 1]);
    Path aars = Paths.get(o.get("--aars")), work = Paths.get(o.get("--work"));
    Path classes = Paths.get(o.get("--classes")), testClasses = Paths.get(o.get("--test-classes"));
    List<String> resArgs = new ArrayList<>();
    Set<String> packages = new TreeSet<>();
    // The work dir is emptied on every run, so the res dirs, R packages and pins come only from
    // the current aars.
    deleteTree(work);
    for (String scope : List.of("compile", "runtime", "test")) {
      Path dir = aars.resolve(scope);
      if (!Files.isDirectory(dir)) continue;
      List<Path> files;
      try (Stream<Path> s = Files.list(dir)) {
        // Sorted so the order of the -S dirs, and with it the overlay order aapt sees, is the same
        // on every run.
        files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
      }
      for (Path aar : files) {
        Path out = work.resolve(scope).resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        unzip(aar, out);
        Path jarsTo = scope.equals("test") ? testClasses : classes;
        List<Path> jars = new ArrayList<>(List.of(out.resolve("classes.jar")));
        if (Files.isDirectory(out.resolve("libs")))
          try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        // classes.jar may be absent. All jars of a scope unzip into one dir, so a later jar's
        // entry overwrites an earlier one of the same name.
        for (Path j : jars) if (Files.exists(j)) unzip(j, jarsTo);
        if (scope.equals("test")) continue; // test-only aars (androidx.test) bring no app resources
        Path res = out.resolve("res");
        if (Files.isDirectory(res)) {
          fixValues(res);
          resArgs.add("-S");
          resArgs.add(res.toString());
        }
        Path rtxt = out.resolve("R.txt");
        // Only a library with a non-empty R.txt gets an R class through --extra-packages.
        if (Files.exists(rtxt) && Files.size(rtxt) > 0) { // the library's classes read <package>.R
          Matcher m = PKG.matcher(Files.readString(out.resolve("AndroidManifest.xml")));
          if (m.find()) packages.add(m.group(1));
        }
      }
    }
    List<Path> allRes = new ArrayList<>(List.of(Paths.get(o.get("--res"))));
    // resArgs alternates "-S", path, so the paths sit at the odd indices. This has to run before
    // the pins dir is appended.
    for (int i = 1; i < resArgs.size(); i += 2) allRes.add(Paths.get(resArgs.get(i)));
    // Counted before the pins dir is added, so the summary reports only library res dirs.
    int libRes = resArgs.size() / 2;
    Path pins = work.resolve("pins");
    if (writePins(Paths.get(o.get("--res")), allRes, pins)) resArgs.addAll(List.of("-S", pins.toString()));
    Files.createDirectories(Paths.get(o.get("--gen")));
    List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("--aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay",
        "-M", o.get("--manifest"), "-I", o.get("--framework"), "-S", o.get("--res")));
    cmd.addAll(resArgs);
    cmd.addAll(List.of("-J", o.get("--gen"), "-F", o.get("--apk")));
    if (o.containsKey("--assets") && Files.isDirectory(Paths.get(o.get("--assets")))) cmd.addAll(List.of("-A", o.get("--assets")));
    // The TreeSet keeps each package once and sorted. aapt expects them joined by ':'.
    if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    // Exits with aapt's own code so the build step fails too.
    if (rc != 0) { System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd)); System.exit(rc); }
    System.out.println("aapt: " + libRes + " library res dirs, R for " + (packages.size() + 1) + " packages");
  }

  static final Map<String, String> TAG_TYPE = Map.ofEntries(Map.entry("string", "string"),
      Map.entry("string-array", "array"), Map.entry("integer-array", "array"), Map.entry("array", "array"),
      Map.entry("plurals", "plurals"), Map.entry("bool", "bool"), Map.entry("color", "color"),
      Map.entry("dimen", "dimen"), Map.entry("integer", "integer"), Map.entry("fraction", "fraction"),
      Map.entry("style", "style"), Map.entry("attr", "attr"), Map.entry("declare-styleable", "attr"),
      Map.entry("drawable", "drawable"), Map.entry("id", "id"));

  /** Generates pins/values/public.xml; returns false if the app pins nothing. */
  static boolean writePins(Path appRes, List<Path> allRes, Path pins) throws Exception {
    Map<String, Integer> pinned = new TreeMap<>();
    for (Element e : valuesElements(appRes)) {
      String id = e.getTagName().equals("public") ? e.getAttribute("id")
          : e.getTagName().equals("public-padding") ? e.getAttribute("start") : "";
      // Ids have the form 0x7fTTEEEE (10 characters), and chars 4..5 are the type id: 0x7f040012
      // gives 0x04. A later pin of the same type overwrites an earlier one.
      if (id.startsWith("0x7f") && id.length() == 10) pinned.put(e.getAttribute("type"), Integer.parseInt(id.substring(4, 6), 16));
    }
    if (pinned.isEmpty()) return false;
    // id is always included because ids can come from @+id in layouts, which the values scan below
    // does not see.
    Set<String> types = new TreeSet<>(List.of("id"));
    for (Path res : allRes) {
      try (Stream<Path> s = Files.list(res)) {
        for (Path d : s.filter(Files::isDirectory).collect(Collectors.toList())) {
          // A folder's type is the part before the first '-': "drawable-hdpi" gives "drawable".
          // Types in values folders come from their elements below.
          String t = d.getFileName().toString().split("-")[0];
          if (!t.equals("values")) types.add(t);
        }
      }
      for (Element e : valuesElements(res)) {
        String t = e.getTagName().equals("item") ? e.getAttribute("type") : TAG_TYPE.get(e.getTagName());
        if (t != null && !t.isEmpty()) types.add(t);
      }
    }
    // Keeping attr out of the padding leaves 0x01 free for it, as Debian's aapt requires.
    if (!pinned.containsKey("attr")) types.remove("attr"); // an unpinned attr then takes the free type 0x01
    StringBuilder sb = new StringBuilder("<resources>\n");
    // Counting starts at 2, so no generated pin ever takes 0x01.
    int slot = 2;
    for (String t : types) {
      if (pinned.containsKey(t)) continue;
      while (pinned.containsValue(slot)) slot++;
      pinned.put(t, slot);
      // start == end reserves a single entry, which is enough to fix the type id.
      String id = String.format("0x7f%02x0000", slot);
      sb.append(String.format("  <public-padding type=\"%s\" name=\"aapt_pin_%s_\" start=\"%s\" end=\"%s\"/>%n", t, t, id, id));
    }
    Files.createDirectories(pins.resolve("values"));
    Files.writeString(pins.resolve("values/public.xml"), sb.append("</resources>\n"));
    System.out.println("aapt type ids: " + pinned);
    return true;
  }

  static List<Element> valuesElements(Path res) throws Exception {
    List<Element> out = new ArrayList<>();
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      // Only .xml files whose own folder name starts with "values". Sorting keeps the element
      // order stable.
      files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
    }
    for (Path f : files) {
      // Only direct children of the root element are returned.
      NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement().getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) if (nl.item(i) instanceof Element) out.add((Element) nl.item(i));
    }
    return out;
  }

  static void fixValues(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String t = Files.readString(f);
        // Rewrites <id name="x"/> into <item type="id" name="x"/>, one of the two constructs this
        // aapt rejects.
        String u = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // android:lStar (API 31) is unknown to framework-res 29: declare a local attr with the same
        // R field name (ColorStateListItem_android_lStar) so androidx.core's code still links
        u = LSTAR.matcher(u).replaceAll("<attr name=\"android_lStar\" format=\"float\"/>");
        // Written only when something changed, so untouched files keep their timestamps.
        if (!u.equals(t)) Files.writeString(f, u);
      }
    }
  }

  static void unzip(Path zip, Path to) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // An entry that normalizes to a path outside the target dir is refused with an IOException
        // instead of being written.
        Path t = to.resolve(e.getName()).normalize();
        if (!t.startsWith(to)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        Files.createDirectories(t.getParent());
        Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order deletes children before their folder, since a non-empty folder cannot be
      // deleted.
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
