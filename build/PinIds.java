/*
 * Compares the resource ids in a reference R.java with the ones aapt produced, in one of two modes
 * chosen by the first argument. read parses both files into ordered maps keyed "type/name". findR
 * locates aapt's R.java by walking a directory. In pin mode, every aapt key that the reference
 * also holds is written to a public.xml with the reference value, and style names get their dotted
 * res/ spelling back through styleNames. Any other first argument runs the check, which reports
 * each shared key whose values differ and exits with status 1 if any do.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: keeps the resource ids that aapt gives equal to the values that R.java holds.
 *
 * pin   R.java namesDir public.xml : writes a public.xml pinning every resource that res/ defines
 *                                    (as listed by aapt's R.java in namesDir) to R.java's value.
 * check R.java checkDir            : fails when aapt's R.java in checkDir gives a name another value.
 */
public class PinIds {

	/**
	 * Only the first class name on a line counts; nested classes such as drawable or id set the
	 * current type for the fields below them.
	 */
	private static final Pattern CLASS = Pattern.compile("class (\\w+)");
	/**
	 * Takes hex values like 0x7f010000 and plain decimals alike, both decoded by Long.decode in
	 * read.
	 */
	private static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
	/**
	 * Captures the name attribute of each style tag, dots included, e.g. Theme.App.
	 */
	private static final Pattern STYLE = Pattern.compile("<style\\s+name=\"([^\"]+)\"");

	public static void main(String[] args) throws IOException {
		// args[1] is the reference R.java; args[2] is a directory searched for aapt's R.java.
		Map<String, Long> ids = read(Paths.get(args[1]));
		Map<String, Long> aapt = read(findR(Paths.get(args[2])));
		if ("pin".equals(args[0])) {
			Map<String, String> styles = styleNames(Paths.get("src/main/res"));
			try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(args[3]), StandardCharsets.UTF_8))) {
				out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				out.println("<resources>");
				// Walking the aapt map keeps aapt's file order, and names aapt no longer lists are
				// never written.
				for (String key : aapt.keySet()) {
					Long id = ids.get(key);
					if (id == null) {
						continue;
					}
					// Keys are "type/name", e.g. "drawable/icon" splits into type drawable and
					// name icon.
					String type = key.substring(0, key.indexOf('/'));
					String name = key.substring(key.indexOf('/') + 1);
					// R turns dots into underscores, so Theme_App is written back as Theme.App
					// when res/ defines that style; otherwise the field name is kept.
					if ("style".equals(type)) {
						name = styles.getOrDefault(name, name);
					}
					// Id entries also get an item declaration just before their public line.
					if ("id".equals(type)) {
						out.printf("\t<item type=\"id\" name=\"%s\"/>%n", name);
					}
					// %08x pads to eight hex digits, e.g. 0x7f010000.
					out.printf("\t<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id);
				}
				out.println("</resources>");
			}
			return;
		}
		// Check mode: a name present in only one of the files is ignored; only differing values
		// count.
		int wrong = 0;
		for (Map.Entry<String, Long> e : aapt.entrySet()) {
			Long id = ids.get(e.getKey());
			if (id != null && !id.equals(e.getValue())) {
				System.err.printf("%s: aapt gave 0x%08x, R.java holds 0x%08x%n", e.getKey(), e.getValue(), id);
				wrong++;
			}
		}
		if (wrong > 0) {
			System.err.println(wrong + " resource ids differ from R.java");
			// The non-zero exit status lets the calling build step fail.
			System.exit(1);
		}
	}

	/** type/name -> value of every constant in an R.java, styleable arrays left out. */
	private static Map<String, Long> read(Path file) throws IOException {
		Map<String, Long> map = new LinkedHashMap<>();
		// Stays null until the first class line, so fields before any class are skipped; a
		// repeated key overwrites the earlier value.
		String type = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) {
				type = c.group(1);
				continue;
			}
			Matcher f = FIELD.matcher(line);
			// Styleable fields are left out, so they are neither pinned nor checked.
			if (f.find() && type != null && !"styleable".equals(type)) {
				map.put(type + "/" + f.group(1), Long.decode(f.group(2)));
			}
		}
		return map;
	}

	private static Path findR(Path dir) throws IOException {
		// Takes the first file named R.java in walk order; try-with-resources closes the directory
		// stream.
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(p -> p.getFileName().toString().equals("R.java")).findFirst()
					.orElseThrow(() -> new IOException("no R.java under " + dir));
		}
	}

	/** R field name (dots as underscores) -> style name as res/ spells it. */
	private static Map<String, String> styleNames(Path res) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		try (Stream<Path> files = Files.walk(res)) {
			// Scans every .xml file under res with a regex rather than an XML parser; if two
			// styles map to the same underscore form, the file read later wins.
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
				Matcher m = STYLE.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
				while (m.find()) {
					// E.g. Theme.App.Dark is stored under the key Theme_App_Dark.
					map.put(m.group(1).replace('.', '_'), m.group(1));
				}
			}
		}
		return map;
	}
}
