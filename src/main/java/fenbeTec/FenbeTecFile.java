/*
 * Builds decoy MGF files: for each file in the input folder, it pairs every spectrum with another
 * spectrum of the same charge whose precursor mass differs by at least 8.22. It then writes that
 * file's spectra again with each one's PEPMASS value replaced by its partner's mass. MakeTarget
 * reads each file twice. The first pass fills the per-charge lists and targethm, and MakeDecoy
 * turns each list into pairings in matchhm. The second pass uses those pairings to rewrite the
 * file. The static lists and maps are shared state, reset for every file, so they only ever hold
 * the current file's data.
 */
package fenbeTec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FenbeTecFile {
	// Created empty here as well, so the summary after the loop over files reads empty lists when
	// the folder holds no files.
	public static ArrayList<String> target_1 = new ArrayList<>(), target_2 = new ArrayList<>(),
			target_3 = new ArrayList<>(), target_4 = new ArrayList<>(), target_5 = new ArrayList<>(),
			target_6 = new ArrayList<>(), target_7 = new ArrayList<>(), target_8 = new ArrayList<>();
	/**
	 * targethm maps a "frac:scan" key to its precursor mass text; matchhm maps a source key to its
	 * partner key and is filled across all eight charges of one file.
	 */
	public static HashMap<String, String> targethm, matchhm;

	// args: <mgfDir> <decoyDir>
	public static void main(String[] args) throws Exception {
		PSwap(args[0], args[1]);
	}

	public static void PSwap(String MGFDIRPATH, String DECOYDIRPATH) throws IOException {
		System.out.println("Swap Start");

		FenbeTecFile.MakeTarget(MGFDIRPATH, DECOYDIRPATH);
	}

	public static void MakeTarget(String MGFDIRPATH, String DECOYDIRPATH) throws IOException {
		BufferedReader mgfbr;
		BufferedWriter mgfbw;

		String line = "";

		// Every non-directory entry is read as an MGF file, and the decoy is written under the
		// same file name in the decoy folder.
		File[] dir = new File(MGFDIRPATH).listFiles();

		for (File mgf : dir) {
			if (mgf.isDirectory())
				continue;

			target_1 = new ArrayList<>();
			target_2 = new ArrayList<>();
			target_3 = new ArrayList<>();
			target_4 = new ArrayList<>();
			target_5 = new ArrayList<>();
			target_6 = new ArrayList<>();
			target_7 = new ArrayList<>();
			target_8 = new ArrayList<>();
			targethm = new HashMap<>();
			matchhm = new HashMap<>();

			mgfbr = new BufferedReader(new FileReader(mgf));

			line = mgfbr.readLine();

			// For "run.mgf" the name is "run"; it is only used in progress output.
			String filename = mgf.getName().split("\\.")[0];

			System.out.print(filename + " start");

			int scannum = 0;

			while (line != null) {

				if (line.startsWith("BEGIN")) {

					line = mgfbr.readLine();
					String frac = "", scan = "";
					Double pepmass = 0.0;
					int charge = 0;
					// A block runs from one BEGIN line up to the next BEGIN line or the end of the
					// file, so END lines and anything between blocks fall inside it.
					while (line.startsWith("BEGIN") == false) {

						if (line.startsWith("TITLE=")) {
							// For "TITLE=A.17.17.2" this gives frac "A" and scan "17", so the key
							// is "A:17".
							frac = line.split("=")[1].split("\\.")[0];

							scan = line.split("=")[1].split("\\.")[1];

						}

						if (line.startsWith("PEPMASS=")) {
							// Only the first space-separated token is kept, so "PEPMASS=500.25
							// 1200.0" yields 500.25 and the intensity is dropped.
							String pm = line.split(" ")[0].split("=")[1];
							pepmass = Double.parseDouble(pm);
						}

						if (line.startsWith("CHARGE=")) {

							// "CHARGE=2+" parses to 2; charges outside 1 to 8 are reported and get
							// no list.
							charge = Integer.parseInt(line.split("=")[1].split("\\+")[0]);

						}

						line = mgfbr.readLine();

						if (line == null) {
							break;
						}

					}

					String scanindex = frac + ":" + scan;

					// Only the first block seen for a key is counted and listed, so a repeated key
					// keeps its first mass.
					if (targethm.containsKey(scanindex) == false) {

						scannum++;

						targethm.put(scanindex, pepmass + "");

						// charge 구분해서 각 array list에 scan과 질량값 추가

						if (charge == 1) {
							target_1.add(scanindex + "=" + pepmass);
						} else if (charge == 2) {
							target_2.add(scanindex + "=" + pepmass);
						} else if (charge == 3) {
							target_3.add(scanindex + "=" + pepmass);
						} else if (charge == 4) {
							target_4.add(scanindex + "=" + pepmass);
						} else if (charge == 5) {
							target_5.add(scanindex + "=" + pepmass);
						} else if (charge == 6) {
							target_6.add(scanindex + "=" + pepmass);
						} else if (charge == 7) {
							target_7.add(scanindex + "=" + pepmass);
						} else if (charge == 8) {
							target_8.add(scanindex + "=" + pepmass);
						} else
							System.out.println("charge else: " + charge);
					} // targethm.containsKey
				} else {
					line = mgfbr.readLine();
				} // line.startwith("BEGIN")
			} // BufferReader (lines)

			// Each charge is paired separately, so a partner always has the same charge as its
			// source.
			System.out.print("Charge 1: ");
			MakeDecoy(target_1);
			System.out.print("Charge 2: ");
			MakeDecoy(target_2);
			System.out.print("Charge 3: ");
			MakeDecoy(target_3);
			System.out.print("Charge 4: ");
			MakeDecoy(target_4);
			System.out.print("Charge 5: ");
			MakeDecoy(target_5);
			System.out.print("Charge 6: ");
			MakeDecoy(target_6);
			System.out.print("Charge 7: ");
			MakeDecoy(target_7);
			System.out.print("Charge 8: ");
			MakeDecoy(target_8);

			mgfbr.close();

			int decoyindex = 0;

			mgfbw = new BufferedWriter(
					new FileWriter(new File(DECOYDIRPATH + File.separator + mgf.getName())));

			mgfbr = new BufferedReader(new FileReader(mgf));

			line = mgfbr.readLine();

			HashSet<String> hs = new HashSet<>();

			while (line != null) {

				if (line.startsWith("BEGIN")) {

					boolean flag = false;
					StringBuilder ion = new StringBuilder();

					ion.append(line + "\n");

					line = mgfbr.readLine();

					String frac = "", scan = "", pepmassText = "", key = "";

					// Every line of the block is buffered so it can be dropped whole if the
					// spectrum has no partner.
					while (line.startsWith("BEGIN") == false) {

						if (line.startsWith("TITLE=")) {
							frac = line.split("=")[1].split("\\.")[0];
							scan = line.split("=")[1].split("\\.")[1];
							key = frac + ":" + scan;
						}

						// The lookup uses the key set by TITLE, so TITLE must come before PEPMASS
						// in a block for the partner to be found.
						if (line.startsWith("PEPMASS=")) {

							pepmassText = line.split(" ")[0].split("=")[1];

							// A scan with no partner leaves flag false, so its block is not written.
							String matchedscan = matchhm.get(key);
							String matchedpm = targethm.get(matchedscan);
							flag = matchedpm != null;

							if (flag)
								line = line.replace(pepmassText, matchedpm);

						}

						ion.append(line + "\n");

						line = mgfbr.readLine();
						if (line == null) {
							break;
						}
					}
					// hs mirrors the first pass's deduplication, so only the first block per key
					// is written.
					if (hs.contains(key) == false) {
						hs.add(key);
						if (flag) {
							mgfbw.write(ion.toString());
							decoyindex++;
						}
					}

				} else {
					line = mgfbr.readLine();
				}

			}
			mgfbw.close();

			System.out.println("Decoy written: " + decoyindex);
			System.out.println("Target HM: " + (target_1.size() + target_2.size() + target_3.size()
					+ target_4.size() + target_5.size() + target_6.size() + target_7.size()
					+ target_8.size()));
			System.out.println("Decoy HM: " + matchhm.size());
			System.out.println("- done / " + scannum);

			mgfbr.close();

		} // fraction

		System.out.println("target mgf done");
		// After the loop these sizes describe only the last file read, since the lists are reset
		// per file.
		System.out.println("charge 1 - " + target_1.size());
		System.out.println("charge 2 - " + target_2.size());
		System.out.println("charge 3 - " + target_3.size());
		System.out.println("charge 4 - " + target_4.size());
		System.out.println("charge 5 - " + target_5.size());
		System.out.println("charge 6 - " + target_6.size());
		System.out.println("charge 7 - " + target_7.size());
		System.out.println("charge 8 - " + target_8.size());
	}

	/**
	 * Pairs each entry "key=mass" with the last scan of a mass group at least 8.22 away, storing
	 * the pairs in matchhm.
	 */
	public static void MakeDecoy(ArrayList<String> target) throws IOException {

		int decoy = 0;

		int sizeOfTargets = target.size();

		// The fixed seed makes the pairing repeat identically on every run and for every charge
		// list.
		Random random = new Random(1004);

		if (sizeOfTargets > 0) {

			// Scans with equal mass share one group, keyed and sorted by mass.
			TreeMap<Double, ArrayList<String>> trees = new TreeMap<>();

			for (String scanmass : target) {

				// 질량값만 받음
				double smass = Double.parseDouble(scanmass.split("=")[1]);

				ArrayList<String> values = trees.get(smass);

				if (values == null) {

					values = new ArrayList<String>();

				}

				values.add(scanmass);
				trees.put(smass, values);
			}

			boolean lastfloor = false;

			// 현재 charge에 해당하는 scan target 개수만큼
			for (int i = 0; i < sizeOfTargets; i++) {

				// i 번째 from target.
				String entry = target.get(i);

				String sscanindex = entry.split("=")[0];

				// 질량값만 double로 받음
				double targetMass = Double.parseDouble(entry.split("=")[1]);

				// Map.Entry<Double, ArrayList<String>> = 한 쌍의 데이터
				// ceiling 질량값이 큰 것 중 가장 작은 것 entry 받아오기
				Map.Entry<Double, ArrayList<String>> upper = trees.ceilingEntry(targetMass + 8.22);
				// floor 질량값이 작은 것 중 가장 큰 것 entry 받아오기
				Map.Entry<Double, ArrayList<String>> lower = trees.floorEntry(targetMass - 8.22);

				boolean floor = false;

				// With no mass at least 8.22 away on either side (for example, a single-entry
				// list), the scan gets no partner.
				if ((upper == null) && (lower == null)) {

					System.out.println("NULL " + sscanindex + "=" + targetMass);

				} else {
					// 위쪽 후보가 없으면 아래쪽 사용
					if (upper == null && lower != null) {
						upper = lower;
						floor = true;
					}
					// 둘 다 있으면 직전 방향과 번갈아 선택
					if (upper != null && lower != null && lastfloor == false) {
						upper = lower;
						floor = true;
					}

					// Each coin flip of 0 moves one distinct mass further out, so the number of
					// steps follows a halving chance: zero steps half the time, one step a quarter
					// of the time, and so on.
					int decisionValue = random.nextInt(2);

					// 0 && upper !=null
					while (decisionValue == 0 && upper != null) {

						decisionValue = random.nextInt(2);

						// 현재 entry의 질량값에 해당하는 문자열 getValue
						ArrayList<String> group = upper.getValue();

						// upper의 group(현재 entry의 질량값에 해당하는 문자열)의 마지막
						// scan의 질량값을 받는다.
						double dmass = Double
								.parseDouble(group.get(group.size() - 1).split("=")[1]);

						if (floor) {

							// Offsetting by 0.000001 skips the current group's own key and lands
							// on the next smaller mass.
							upper = trees.floorEntry(dmass - 0.000001);

						} else {
							upper = trees.ceilingEntry(dmass + 0.000001);
						}

						// At the end of the map the walk wraps back to the first candidate beyond
						// the 8.22 window, so the partner always stays at least 8.22 away.
						if (upper == null) { // 양 극단에 도달한 경우
							if (floor) {
								upper = trees.floorEntry(targetMass - 8.22);
							} else {
								upper = trees.ceilingEntry(targetMass + 8.22);
							}
						}

					}

					if (upper != null) {

						ArrayList<String> group = upper.getValue();
						// 현재 질량값 entry의 scan의 마지막 string 값
						String dscanindex = group.get(group.size() - 1).split("=")[0];

						if (matchhm.containsKey(sscanindex)) {
							System.out.println("repeat!!!! " + sscanindex);
						}

						// A later pairing for the same source overwrites the earlier one.
						matchhm.put(sscanindex, dscanindex);
						decoy++;
					}
					// lastfloor is only updated when a candidate existed, so a scan with no
					// partner does not change the alternation.
					lastfloor = floor;
				}
			}
		}

		// The SCAN count is matchhm's running size across the charges already processed for this
		// file.
		System.out
				.println("Total: " + sizeOfTargets + "/ Decoy made: " + decoy + " --> SCAN: " + matchhm.size());
	}

}
