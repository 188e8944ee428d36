/*
 * Tests one decoy job per test. Each builds MGF files in a fresh temporary folder with mgf, runs
 * FenbeTec, FenbeTecFile or NewFenbeTecReverse on that folder, then reads each output with decoy
 * into a map from title to PEPMASS line. The tests check which scans traded precursor masses and
 * which were left out. Every mgf call writes into the same mgf folder, so the folder returned by
 * the last call holds all the files.
 */
package fenbeTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job on MGF files written into a temporary folder and reads back the decoy files.
 * FenbeTec and NewFenbeTecReverse read csv/unimod.csv from the working directory, the project root.
 */
public class PSwapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes one MGF file; each scan is "title pepmass charge". */
	private File mgf(String name, String... scans) throws IOException {
		File dir = new File(tmp.getRoot(), "mgf");
		// The return value is ignored, so later calls reuse the folder the first call made.
		dir.mkdir();
		FileWriter w = new FileWriter(new File(dir, name));
		for (String scan : scans) {
			String[] s = scan.split(" ");
			// Every scan gets intensity 1000.0 and the same single peak, so an expected decoy
			// value is a partner's mass followed by " 1000.0".
			w.write("BEGIN IONS\nTITLE=" + s[0] + "\nPEPMASS=" + s[1] + " 1000.0\nCHARGE=" + s[2]
					+ "+\n120.5 33.0\nEND IONS\n");
		}
		w.close();
		return dir;
	}

	/** Reads a decoy file: title to PEPMASS line. */
	private Map<String, String> decoy(String name) throws IOException {
		Map<String, String> out = new HashMap<>();
		BufferedReader r = new BufferedReader(new FileReader(new File(decoyDir(), name)));
		String title = null;
		// A PEPMASS line is stored under the most recent TITLE, so a PEPMASS before any TITLE
		// would land under a null key.
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			if (line.startsWith("TITLE="))
				title = line.substring(6);
			if (line.startsWith("PEPMASS="))
				out.put(title, line.substring(8));
		}
		r.close();
		return out;
	}

	private String decoyDir() {
		return new File(tmp.getRoot(), "decoy").getPath();
	}

	@Test
	public void fenbeTecSwapsScansOfOneChargeAcrossFiles() throws Exception {
		// The charge-2 scans 500.0 and 509.25 sit in different files and trade masses. The lone
		// charge-3 scan has no partner, which leaves a.mgf with one entry.
		mgf("a.mgf", "a.1.1.2 500.0 2", "a.2.2.3 509.25 3");
		File dir = mgf("b.mgf", "b.1.1.2 509.25 2");
		FenbeTec.main(new String[] { dir.getPath(), decoyDir(), "10", "1004" });

		Map<String, String> a = decoy("a.mgf");
		assertEquals("509.25 1000.0", a.get("a.1.1.2"));
		assertEquals(1, a.size());
		assertEquals("500.0 1000.0", decoy("b.mgf").get("b.1.1.2"));
	}

	@Test
	public void fenbeTecSkipsModificationGap() throws Exception {
		// 8.5132745 * 2 = 17.026549, Ammonia-loss; seed 31337 would draw that candidate first
		File dir = mgf("a.mgf", "a.1.1.2 400.0 2", "a.2.2.2 408.5132745 2", "a.3.3.2 409.5 2");
		FenbeTec.main(new String[] { dir.getPath(), decoyDir(), "10", "31337" });

		Map<String, String> a = decoy("a.mgf");
		// 400.0 and 409.5 trade masses, and 408.5132745 drops out of the output.
		assertEquals("409.5 1000.0", a.get("a.1.1.2"));
		assertEquals("400.0 1000.0", a.get("a.3.3.2"));
		assertEquals(2, a.size());
	}

	@Test
	public void fenbeTecFileSwapsWithinEachFile() throws Exception {
		mgf("a.mgf", "a.1.1.2 500.25 2", "a.2.2.2 510.0 2");
		File dir = mgf("b.mgf", "b.1.1.2 519.0 2");
		// A subdirectory sits among the MGF files while the job runs.
		new File(dir, "sub").mkdir();
		// Unlike the FenbeTec tests, this one creates the output folder before running
		// FenbeTecFile.
		new File(decoyDir()).mkdir();
		FenbeTecFile.main(new String[] { dir.getPath(), decoyDir() });

		Map<String, String> a = decoy("a.mgf");
		assertEquals("510.0 1000.0", a.get("a.1.1.2"));
		assertEquals("500.25 1000.0", a.get("a.2.2.2"));
		// b.mgf's only scan has no partner inside its own file, so the file has no PEPMASS lines
		// even though 519.0 lies near a.mgf's 510.0.
		assertTrue(decoy("b.mgf").isEmpty());
	}

	@Test
	public void fenbeTecFileLeavesOutScansWithoutPartner() throws Exception {
		// The charge-9 scan has no other charge-9 scan and must be absent. Each charge-2 scan must
		// get another given mass at least 8.22 from its own.
		File dir = mgf("a.mgf", "a.1.1.2 500.25 2", "a.2.2.2 509.0 2", "a.3.3.2 520.0 2", "a.4.4.9 505.0 9");
		new File(decoyDir()).mkdir();
		FenbeTecFile.PSwap(dir.getPath(), decoyDir());

		Map<String, String> a = decoy("a.mgf");
		assertEquals(3, a.size());
		Map<String, Double> given = new HashMap<>();
		given.put("a.1.1.2", 500.25);
		given.put("a.2.2.2", 509.0);
		given.put("a.3.3.2", 520.0);
		for (Map.Entry<String, String> e : a.entrySet()) {
			double mass = Double.parseDouble(e.getValue().split(" ")[0]);
			assertTrue(e.getKey(), given.containsValue(mass) && Math.abs(mass - given.get(e.getKey())) >= 8.22);
		}
	}

	@Test
	public void reversePairsWithClosestLighterScanMoreThanFourBelow() throws Exception {
		File dir = mgf("a.mgf", "a.1.1.2 510.0 2", "a.2.2.2 506.0 2", "a.3.3.2 505.0 2", "a.4.4.2 500.5 2",
				"a.5.5.2 496.0 2");
		NewFenbeTecReverse.main(new String[] { dir.getPath(), decoyDir(), "10" });

		Map<String, String> a = decoy("a.mgf");
		// Taking scans from heaviest, 510.0 pairs with 505.0 because 506.0 is exactly 4.0 below.
		// 506.0 then pairs with 500.5, which leaves 496.0 with no free lighter partner.
		assertEquals("505.0 1000.0", a.get("a.1.1.2"));
		assertEquals("510.0 1000.0", a.get("a.3.3.2"));
		assertEquals("500.5 1000.0", a.get("a.2.2.2"));
		assertEquals("506.0 1000.0", a.get("a.4.4.2"));
		assertEquals(4, a.size());
	}

	@Test
	public void reverseSkipsModificationGap() throws Exception {
		// 408.5132745 - 400.0 is Ammonia-loss at charge 2, so the heaviest scan takes 399.0
		File dir = mgf("a.mgf", "a.1.1.2 408.5132745 2", "a.2.2.2 400.0 2", "a.3.3.2 399.0 2");
		NewFenbeTecReverse.PSwap(dir.getPath(), decoyDir(), 10);

		Map<String, String> a = decoy("a.mgf");
		assertEquals("399.0 1000.0", a.get("a.1.1.2"));
		// 399.0 receives the heaviest mass, and 400.0 is left out of the output.
		assertEquals("408.5132745 1000.0", a.get("a.3.3.2"));
		assertEquals(2, a.size());
	}
}
