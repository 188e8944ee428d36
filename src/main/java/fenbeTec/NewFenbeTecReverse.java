/*
 * Builds decoy MGF spectra by pairing each spectrum with another of the same charge at a lower
 * precursor mass, then swapping their precursor masses. PSwap drives the run in order. MakeTarget
 * fills the shared static maps and per-charge lists, getUnimodList loads the modification masses,
 * and MakeDecoy pairs spectra for each charge. A second pass over the MGF files then rewrites each
 * paired spectrum's PEPMASS with its partner's. The static fields are reset at the start of PSwap
 * and read by later steps, so the methods depend on that call order.
 */
package fenbeTec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class NewFenbeTecReverse {

	/**
	 * Per-charge lists of "frac:scan=mass" entries filled by MakeTarget; MakeDecoy sorts them in
	 * place and removes the entries it pairs.
	 */
	public static ArrayList<String> target_1;
	public static ArrayList<String> target_2;
	public static ArrayList<String> target_3;
	public static ArrayList<String> target_4;
	public static ArrayList<String> target_5;
	public static ArrayList<String> target_6;

	/**
	 * Maps each "frac:scan" key to its precursor mass as text; the first occurrence of a key
	 * across all files wins.
	 */
	public static HashMap<String, String> targethm;

	/**
	 * Holds each pair in both directions, so either spectrum of a pair finds its partner's key
	 * when the files are rewritten.
	 */
	public static HashMap<String, String> matchhm;

	/**
	 * Read by removeModification, so it must be loaded before any MakeDecoy call.
	 */
	public static List<Double> unimodList;

	// args: <mgfDir> <decoyDir> <ppm>
	public static void main(String[] args) throws Exception {
		PSwap(args[0], args[1], Integer.parseInt(args[2]));
	}

	public static void PSwap(String MGFDIRPATH, String DECOYDIRPATH, Integer ppm) throws Exception {
		System.out.println("Swap Start");

		target_1 = new ArrayList<>();
		target_2 = new ArrayList<>();
		target_3 = new ArrayList<>();
		target_4 = new ArrayList<>();
		target_5 = new ArrayList<>();
		target_6 = new ArrayList<>();

		targethm = new HashMap<>();
		matchhm = new HashMap<>();

		MakeTarget(MGFDIRPATH);
		unimodList = getUnimodList();
		System.out.print("Charge 1: ");
		MakeDecoy(target_1, 1, ppm);
		System.out.print("Charge 2: ");
		MakeDecoy(target_2, 2, ppm);
		System.out.print("Charge 3: ");
		MakeDecoy(target_3, 3, ppm);
		System.out.print("Charge 4: ");
		MakeDecoy(target_4, 4, ppm);
		System.out.print("Charge 5: ");
		MakeDecoy(target_5, 5, ppm);
		System.out.print("Charge 6: ");
		MakeDecoy(target_6, 6, ppm);

		File decoyPath = new File(DECOYDIRPATH);
		// mkdir creates only the last path element and its result is not checked; FileWriter below
		// truncates any existing file of the same name.
		decoyPath.mkdir();

		String str = "";
		int decoyindex = 0;

		for (File mgf : new File(MGFDIRPATH).listFiles()) {
			if (mgf.isDirectory())
				continue;

			BufferedReader mgfbr = new BufferedReader(new FileReader(mgf));
			BufferedWriter mgfbw = new BufferedWriter(
					new FileWriter(new File(DECOYDIRPATH + File.separator + mgf.getName())));

			str = mgfbr.readLine();

			HashSet<String> hs = new HashSet<>();

			while (str != null) {
				if (str.startsWith("BEGIN")) {
					boolean flag = false;
					StringBuilder ion = new StringBuilder();
					ion.append(str + "\n");
					str = mgfbr.readLine();

					String frac = "";
					String scan = "";
					String pepmass = "";
					String key = "";

					// The loop stops with str already on the next BEGIN line (or null), which is
					// why the outer loop tests it without reading another line.
					while (!str.startsWith("BEGIN")) {

						if (str.startsWith("TITLE=")) {
							// Example: TITLE=F1.1234.1234.2 gives frac F1, scan 1234 and key
							// "F1:1234", the same form MakeTarget stores.
							frac = str.split("=")[1].split("\\.")[0];
							scan = str.split("=")[1].split("\\.")[1];
							key = frac + ":" + scan;
						}

						// replace the precursor mass with the one of the matched scan
						if (str.startsWith("PEPMASS=")) {
							// Only the first space-separated token is taken as the mass, so text
							// after the space stays on the rewritten line.
							pepmass = str.split(" ")[0].split("=")[1];

							String matchedscan = matchhm.get(key);

							if (matchedscan != null && !"".equals(matchedscan)) {
								String matchedpm = targethm.get(matchedscan);

								str = str.replace(pepmass, matchedpm);
								flag = true;
							} else {
								flag = false;
							}
						}

						ion.append(str + "\n");
						str = mgfbr.readLine();
						if (str == null)
							break;
					}
					// Within one file only the first spectrum per key is written, and only if it
					// was paired; unpaired spectra are left out of the decoy output.
					if (!hs.contains(key)) {
						hs.add(key);
						if (flag) {
							mgfbw.write(ion.toString());
							decoyindex++;
						}
					}

				} else {
					str = mgfbr.readLine();
				}
			}
			mgfbr.close();
			mgfbw.close();
		}
		System.out.println("Decoy written: " + decoyindex);
		System.out.println("Target HM: " + targethm.size());
		System.out.println("Decoy HM: " + matchhm.size());
	}

	public static void MakeTarget(String MGFDIRPATH) throws IOException {

		System.out.println("MakeTarget doing.....");
		String str = "";
		int total = 0;
		for (File mgf : new File(MGFDIRPATH).listFiles()) {
			if (mgf.isDirectory())
				continue;

			BufferedReader mgfbr = new BufferedReader(new FileReader(mgf));
			str = mgfbr.readLine();

			String filename = mgf.getName().split("\\.")[0];
			System.out.print(filename + " start");

			int scannum = 0;

			while (str != null) {
				if (str.startsWith("BEGIN")) {
					str = mgfbr.readLine();

					String frac = "";
					String scan = "";
					Double pepmass = 0.0;
					int charge = 0;

					while (!str.startsWith("BEGIN")) {
						if (str.startsWith("TITLE=")) {
							frac = str.split("=")[1].split("\\.")[0];
							scan = str.split("=")[1].split("\\.")[1];
						}

						if (str.startsWith("PEPMASS=")) {
							String pm = str.split(" ")[0].split("=")[1];
							pepmass = Double.parseDouble(pm);
						}

						if (str.startsWith("CHARGE=")) {
							// "CHARGE=2+" parses to 2.
							charge = Integer.parseInt(str.split("=")[1].split("\\+")[0]);
						}

						str = mgfbr.readLine();
						if (str == null)
							break;
					}

					String scanindex = frac + ":" + scan;

					total++;
					if (!targethm.containsKey(scanindex)) {

						scannum++;
						targethm.put(scanindex, pepmass + "");

					} else {
						// A repeated key is not bucketed again; continue is safe here because str
						// already holds the next BEGIN line.
						continue;
					}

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
					} else {
						// Charges outside 1 to 6 stay in targethm but are never passed to
						// MakeDecoy, so they get no partner.
						System.out.println("charge else: " + charge);
					}
				} else {
					str = mgfbr.readLine();
				}
			}
			System.out.println("- done / " + scannum);
			mgfbr.close();
		}
		System.out.println("total === " + total);
		System.out.println("target mgf done");
		System.out.println("charge 1 - " + target_1.size());
		System.out.println("charge 2 - " + target_2.size());
		System.out.println("charge 3 - " + target_3.size());
		System.out.println("charge 4 - " + target_4.size());
		System.out.println("charge 5 - " + target_5.size());
		System.out.println("charge 6 - " + target_6.size());
	}

	/**
	 * Pairs spectra greedily from the highest mass down: each remaining target takes the highest
	 * remaining mass more than 4 below it whose difference does not match a modification. trees
	 * indexes the unpaired entries by mass so the range lookups stay cheap.
	 */
	public static void MakeDecoy(ArrayList<String> target, int charge, Integer ppm) throws IOException {
		int decoy = 0;

		int sizeOfTargets = target.size();
		int totalSize = sizeOfTargets;

		if (sizeOfTargets > 0) {
			TreeMap<Double, ArrayList<String>> trees = new TreeMap<Double, ArrayList<String>>();

			for (String scanmass : target) {

				double smass = Double.parseDouble(scanmass.split("=")[1]);

				ArrayList<String> values = trees.get(smass);

				if (values == null)
					values = new ArrayList<String>();

				values.add(scanmass);

				trees.put(smass, values);
			}
			target = sortingListDesc(target);

			for (int i = 0; i < sizeOfTargets; i++) {

				String targetEntry = target.get(i);
				String targetIndex = targetEntry.split("=")[0];

				double targetMz = Double.parseDouble(targetEntry.split("=")[1]);

				// candidates lie more than 4 m/z below the target
				Map<Double, ArrayList<String>> lowerMap = trees.headMap(targetMz - 4, false);

				Map<Double, ArrayList<String>> sortedMap = new TreeMap<Double, ArrayList<String>>();

				if (!lowerMap.isEmpty()) {
					// A copy is filtered so that removeModification's iterator.remove discards
					// candidates for this target only, not from trees.
					sortedMap.putAll(lowerMap);
					sortedMap = removeModification(targetMz, sortedMap, charge, ppm);
				}

				if (!sortedMap.isEmpty()) {
					// lastKey is the highest mass left, i.e. the candidate closest to the target
					// beyond the 4 m/z gap.
					Double lastKey = ((TreeMap<Double, ArrayList<String>>) sortedMap).lastKey();

					ArrayList<String> candidates = trees.get(lastKey);

					if (candidates != null && !candidates.isEmpty()) {
						String decoyEntry = candidates.get(0);
						String decoyIndex = decoyEntry.split("=")[0];
						matchhm.put(targetIndex, decoyIndex);
						matchhm.put(decoyIndex, targetIndex);

						target.remove(targetEntry);
						target.remove(decoyEntry);

						sizeOfTargets -= 2;

						// Removing the target at index i shifts the next entry into i, and i--
						// makes the loop revisit that index. The decoy has a lower mass, so it
						// sits later in the list and earlier indices stay unchanged.
						i--;
						decoy += 2;

						// Both entries leave trees so that later targets cannot choose a scan that
						// is already paired.
						ArrayList<String> subvalues1 = trees.get(targetMz);
						if (subvalues1 != null) {
							if (subvalues1.size() == 1) {
								trees.remove(targetMz);
							} else {
								subvalues1.remove(targetEntry);
							}
						}

						ArrayList<String> subvalues2 = trees.get(lastKey);
						if (subvalues2 != null) {
							if (subvalues2.size() == 1) {

								trees.remove(lastKey);

							} else {

								subvalues2.remove(decoyEntry);

							}
						}
					} else {
						System.out.println("NO_DECOY " + targetIndex + "=" + targetMz);
					}
				} else {
					System.out.println("NO_TAIL " + targetIndex + "=" + targetMz);
				}
			}
		}
		System.out.println("Total: " + totalSize + "/ Decoy made: " + decoy + " --> SCAN: " + matchhm.size());
	}

	/**
	 * Sorts the given list in place by the mass after "=", highest first, and returns the same
	 * list.
	 */
	public static ArrayList<String> sortingListDesc(ArrayList<String> target) {

		target.sort((o1, o2) -> {
			double mz1 = Double.parseDouble(o1.split("=")[1]);

			double mz2 = Double.parseDouble(o2.split("=")[1]);

			return Double.compare(mz2, mz1);
		});

		return target;
	}

	/**
	 * Gives the same descending order as sortingListDesc using explicit comparisons, also in
	 * place.
	 */
	public static ArrayList<String> sortingList(ArrayList<String> target) {

		Collections.sort(target, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				String[] sp1 = o1.split("=");
				String[] sp2 = o2.split("=");

				double mz1 = Double.parseDouble(sp1[1]);
				double mz2 = Double.parseDouble(sp2[1]);

				if (mz1 < mz2) {
					return 1;
				} else if (mz1 > mz2) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		return target;
	}

	// drops candidates whose mass difference to the target matches a known modification within ppm
	public static Map<Double, ArrayList<String>> removeModification(double targetMz,
		Map<Double, ArrayList<String>> sortMap, int charge, Integer ppm) {

		if (sortMap != null && !sortMap.isEmpty()) {

			Iterator<Map.Entry<Double, ArrayList<String>>> iterator = sortMap.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry<Double, ArrayList<String>> next = iterator.next();

				// Example: charge 2, target 800.0, candidate 790.0 gives delta 20.0. With ppm 10
				// the tolerance is 10e-6 × 790 × 2 = 0.0158, so a listed mass within 0.0158 of
				// 20.0 removes the candidate.
				Double deltaMass = Math.abs(next.getKey() - targetMz) * charge;

				List<Double> subs = unimodList.stream().filter(
					x -> Math.abs(deltaMass - Math.abs(x)) <= ppm * 1e-6 * next.getKey() * charge)
					.collect(Collectors.toList());

				if (subs != null && subs.size() > 0) {
					iterator.remove();
				}

			}
			return sortMap;
		}
		// Null is returned only for null or empty input; MakeDecoy calls this only with a
		// non-empty map.
		return null;
	}

	// from unimod.csv
	public static List<Double> getUnimodList() throws Exception {
		// The path is resolved against the working directory. The first line is skipped as a
		// header, and the second comma-separated column of each later line is parsed as a mass.
		String path = new File(".").getCanonicalPath() + "/csv/unimod.csv";

		List<Double> unimodList = new ArrayList<>();

		BufferedReader br = new BufferedReader(new FileReader(new File(path)));

		br.readLine();
		String line = "";

		while ((line = br.readLine()) != null) {
			String[] columns = line.split(",");
			unimodList.add(Double.parseDouble(columns[1]));
		}

		br.close();

		return unimodList;
	}

}
