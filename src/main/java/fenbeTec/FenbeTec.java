/*
 * Builds decoy MGF files by pairing spectra of the same charge and swapping their precursor
 * masses. MakeTarget reads every file in the input directory and records each "fraction:scan" key
 * with its PEPMASS, grouped by charges 1 to 8. For each charge, MakeDecoy pairs a spectrum with a
 * randomly chosen one whose mass is 8.22 to 9.90 higher, unless the charge-scaled difference
 * matches a mass from csv/unimod.csv within the ppm tolerance, and stores the pair both ways in
 * matchhm. A second pass then copies, per file, only the paired spectra into the decoy directory
 * with each PEPMASS replaced by its partner's. MakeTarget and getUnimodList must run before
 * MakeDecoy, which reads the lists, targethm and unimodList.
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
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * @brief : given mgf files, make decoy mgf files by swapping precursor masses between paired scans.
 */

public class FenbeTec {

	/**
	 * Per-charge lists of "fraction:scan=mass" strings, filled by MakeTarget; MakeDecoy sorts and
	 * shrinks these same list objects as it pairs entries.
	 */
	public static ArrayList<String> target_1, target_2, target_3, target_4, target_5, target_6, target_7, target_8;
	/**
	 * targethm maps each key to the mass text of the first spectrum seen with it; matchhm holds
	 * each pairing in both directions, so every paired key maps to its partner.
	 */
	public static HashMap<String, String> targethm, matchhm;
	/**
	 * Modification masses from column 1 of the CSV; removeModification compares against their
	 * absolute values.
	 */
	public static List<Double> unimodList; 
	
	// args: <mgfDir> <decoyDir> <ppm> <seed>
	public static void main(String[] args) throws Exception {
		// Expects four arguments; the last two must parse as ints or parseInt throws.
		PSwap(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
	}

	/**
	 * All static state is rebuilt here, so repeated calls start from empty maps; every charge's
	 * Random uses the same seed, making the pairing reproducible.
	 */
	public static void PSwap(String MGFDIRPATH, String DECOYDIRPATH, Integer ppm, Integer randomSeed) throws Exception {
		
		System.out.println("Swap Start");
		
		target_1 = new ArrayList<String>();
		target_2 = new ArrayList<String>();
		target_3 = new ArrayList<String>();
		target_4 = new ArrayList<String>();
		target_5 = new ArrayList<String>();
		target_6 = new ArrayList<String>();
		target_7 = new ArrayList<String>();
		target_8 = new ArrayList<String>();
		targethm = new HashMap<String, String>();
		matchhm = new HashMap<String, String>();
		
		MakeTarget(MGFDIRPATH);
		unimodList = getUnimodList();
		
		System.out.print("Charge 1: ");
		MakeDecoy(target_1, 1, ppm, randomSeed);
		System.out.print("Charge 2: ");
		MakeDecoy(target_2, 2, ppm, randomSeed);
		System.out.print("Charge 3: ");
		MakeDecoy(target_3, 3, ppm, randomSeed);
		System.out.print("Charge 4: ");
		MakeDecoy(target_4, 4, ppm, randomSeed);
		System.out.print("Charge 5: ");
		MakeDecoy(target_5, 5, ppm, randomSeed);
		System.out.print("Charge 6: ");
		MakeDecoy(target_6, 6, ppm, randomSeed);
		System.out.print("Charge 7: ");
		MakeDecoy(target_7, 7, ppm, randomSeed);
		System.out.print("Charge 8: ");
		MakeDecoy(target_8, 8, ppm, randomSeed);
		
		File decoyPath = new File(DECOYDIRPATH);
		// mkdir creates only the last directory level and its result is ignored; a missing parent
		// makes the FileWriter below fail.
		decoyPath.mkdir();
		
		String line = "";
		int decoyindex = 0;
		File[] dir = (new File(MGFDIRPATH)).listFiles(); 
		for(File mgf : dir) {
			if(!mgf.isDirectory()) {
				BufferedReader mgfbr = new BufferedReader(new FileReader(mgf));
				BufferedWriter mgfbw = new BufferedWriter(new FileWriter(new File(DECOYDIRPATH + File.separator + mgf.getName())));
				
				line = mgfbr.readLine();
				// Reset per file, so within one output file only the first block for a key can be
				// written.
				HashSet<String> hs = new HashSet<String>(); 
				while(line != null) {
					if(!line.startsWith("BEGIN")) {
						line = mgfbr.readLine();
						continue;
					} 
					boolean flag = false;
					StringBuilder ion = new StringBuilder();
					ion.append(line + "\n");
					line = mgfbr.readLine();
					String frac = "";
					String scan = "";
					String pepmass = "";
					String key = "";
					// Collects lines up to the next BEGIN or end of file, so the END line is
					// included and the next BEGIN stays in line for the outer loop.
					while(!line.startsWith("BEGIN")) {
						
						if(line.startsWith("TITLE=")) {
							// For a title like "F1.1234.1234.2" this gives frac "F1" and scan
							// "1234", the same key MakeTarget built.
							frac = line.split("=")[1].split("\\.")[0];
							scan = line.split("=")[1].split("\\.")[1];
							key = frac + ":" + scan;
						}
						
						if(line.startsWith("PEPMASS=")) {
							// "PEPMASS=500.25 1200" yields "500.25"; the key must already be set,
							// so TITLE has to precede PEPMASS in the block.
							pepmass = line.split(" ")[0].split("=")[1];
							
							// replace pepmass
							String matchedscan = matchhm.get(key);
							if(matchedscan == null || "".equals(matchedscan)) {
								flag = false;
							} else {
								String matchedpm = targethm.get(matchedscan);
								// String.replace swaps every occurrence of the old mass text in
								// the line for the partner's mass as stored by MakeTarget, the
								// Double's string form.
								line = line.replace(pepmass, matchedpm);
								flag = true;
							}
						}
						
						ion.append(line + "\n");
						
						line = mgfbr.readLine();
						if(line == null) break;
					}
					
					// flag reflects only the last PEPMASS line of the block; blocks without a
					// partner are read but not written.
					if(!hs.contains(key)) {
						hs.add(key);
						if(flag) {
							mgfbw.write(ion.toString());
							decoyindex++;
						}
					}
				}
				mgfbr.close();
				mgfbw.close();
			}
		}
		System.out.println("Decoy written: " + decoyindex);
		System.out.println("Target HM: " + targethm.size());
		System.out.println("Decoy HM: " + matchhm.size());
	}

	public static void MakeTarget(String MGFDIRPATH) throws IOException {
		System.out.println("MakeTarget doing.....");
		
		String line = "";
		File[] dir = (new File(MGFDIRPATH)).listFiles(); 
		int total = 0;
		for(File mgf : dir) {
			if(!mgf.isDirectory()) {
				BufferedReader mgfbr = new BufferedReader(new FileReader(mgf));
				line = mgfbr.readLine();
				String filename = mgf.getName().split("\\.")[0];
				System.out.print(filename + " start");
				int scannum = 0;
				while(line != null) {
					if(!line.startsWith("BEGIN")) {
						line = mgfbr.readLine();
						continue;
					} 
					
					line = mgfbr.readLine();
					String frac = "";
					String scan = "";
					// Stays 0.0 when a block has no PEPMASS line.
					Double pepmass = 0.0;
					int charge = 0;
					while(!line.startsWith("BEGIN")) {
						
						if(line.startsWith("TITLE=")) {
							frac = line.split("=")[1].split("\\.")[0];
							scan = line.split("=")[1].split("\\.")[1];
						}
						
						if(line.startsWith("PEPMASS=")) {
							String pm = line.split(" ")[0].split("=")[1];
							pepmass = Double.parseDouble(pm);
						}
						
						if(line.startsWith("CHARGE=")) {
							// "CHARGE=2+" gives 2; a missing CHARGE leaves 0, which falls to the
							// else branch.
							charge = Integer.parseInt(line.split("=")[1].split("\\+")[0]);  
						}
						
						line = mgfbr.readLine();
						if(line == null) break;
					}
					
					String scanindex = frac + ":" + scan;
					total++;
					// The first spectrum with a key across all files wins; later ones only raise
					// total.
					if(!targethm.containsKey(scanindex)) {
						scannum++;
						targethm.put(scanindex, pepmass + "");
						if(charge == 1) {
							target_1.add(scanindex + "=" + pepmass);
						} else if(charge == 2) {
							target_2.add(scanindex + "=" + pepmass);
						} else if(charge == 3) {
							target_3.add(scanindex + "=" + pepmass);
						} else if(charge == 4) {
							target_4.add(scanindex + "=" + pepmass);
						} else if(charge == 5) {
							target_5.add(scanindex + "=" + pepmass);
						} else if(charge == 6) {
							target_6.add(scanindex + "=" + pepmass);
						} else if(charge == 7) {
							target_7.add(scanindex + "=" + pepmass);
						} else if(charge == 8) {
							target_8.add(scanindex + "=" + pepmass);
						} else {
							// Such spectra stay in targethm but are in no charge list, so they are
							// never paired.
							System.out.println("charge else: " + charge);
						}
					} 
				} 
				System.out.println("- done / " + scannum);
				mgfbr.close();
			}
		} // file iter
		
		System.out.println("total === " + total);
		System.out.println("target mgf done");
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
	 * pairs scans of one charge whose masses differ by 8.22 to 9.90 and
	 * are not explained by a known modification
	 * @param target
	 * @param charge
	 * @throws IOException 
	 */
	public static void MakeDecoy(ArrayList<String> target, int charge, Integer ppm, Integer randomSeed) throws IOException {
		
		// Counts paired entries, two per pair.
		int decoy = 0;
		int sizeOfTargets = target.size();
		int totalSize = sizeOfTargets;
		Random random = new Random(randomSeed);
		if(sizeOfTargets > 0) {
			
			// insert mz into TreeMap
			TreeMap<Double, ArrayList<String>> trees = new TreeMap<>();
			for(String scanmass : target) {
				double smass = Double.parseDouble(scanmass.split("=")[1]);
				
				ArrayList<String> values = trees.get(smass);
				if(values == null) {
					values = new ArrayList<String>();
				}
				values.add(scanmass);
				trees.put(smass, values);
			}
			
			// sorting array
			target = sortingList(target);
			
		    // The bound shrinks as pairs are removed; since the partner has a higher mass and the
		    // list is sorted, it sits after i, and after both removals i-- makes the loop revisit
		    // index i, now holding the next unvisited entry.
		    for(int i = 0 ; i < sizeOfTargets ; i++) {
		    	String targetEntry = target.get(i);
		    	String targetIndex = targetEntry.split("=")[0];		// parse string
		    	
				double targetMz = Double.parseDouble(targetEntry.split("=")[1]); // parse mz
				
				// make subset
				Map<Double, ArrayList<String>> sortedMapBig = trees.subMap(targetMz + 8.22, targetMz + 9.90 );
				// Copies the view so removeModification's removals do not delete entries from
				// trees.
				Map<Double, ArrayList<String>> sortedMap = new TreeMap<Double, ArrayList<String>>();
				sortedMap.putAll(sortedMapBig);
				
				sortedMap = removeModification(targetMz, sortedMap, charge, ppm);
				
				if(sortedMap == null || sortedMap.isEmpty()) {
					System.out.println("NULL " + targetIndex + "=" + targetMz);
				} else {
				
					List<String> randomList = new ArrayList<String>();
					Iterator<Map.Entry<Double, ArrayList<String>>> iterator = sortedMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<Double, ArrayList<String>> next = iterator.next();
						randomList.addAll(next.getValue());
					}
					
					if(randomList == null || randomList.size() == 0) {
						System.out.println("NULL " + targetIndex + "=" + targetMz);
					} else {
						
						int randomListSize = randomList.size();
						
						// Uniform over all candidate entries, so a mass shared by several scans is
						// likelier to be picked.
						int randomValue = random.nextInt(randomListSize);
						String decoyEntry = randomList.get(randomValue);
						String decoyIndex = decoyEntry.split("=")[0];
						
						matchhm.put(targetIndex, decoyIndex);
						matchhm.put(decoyIndex, targetIndex);
						
						// Keys are unique per list, so remove(Object) drops exactly these two
						// strings.
						target.remove(targetEntry);	
						target.remove(decoyEntry);			// remove target set
						sizeOfTargets -= 2;
						i--;
						decoy += 2;
						
						// Already paired scans are removed from trees so later ranges cannot offer
						// them again; a mass key is dropped once its list would become empty.
						ArrayList<String> subvalues1 = trees.get(targetMz);
						if(subvalues1.size() == 1) {
							trees.remove(targetMz);
						} else {
							subvalues1.remove(targetEntry);
							trees.put(targetMz, subvalues1);
						}
						
						double decoyMz = Double.parseDouble(decoyEntry.split("=")[1]);
						ArrayList<String> subvalues2 = trees.get(decoyMz);
						if(subvalues2.size() == 1) {
							trees.remove(decoyMz);
						} else {
							subvalues2.remove(decoyEntry);
							trees.put(decoyMz, subvalues2);
						}
					}
				} // else-2
		    } // for
		} // if
		
		System.out.println("Total: " + totalSize + "/ Decoy made: " + decoy + " --> SCAN: " + matchhm.size());
	}

	public static ArrayList<String> sortingList(ArrayList<String> target) {
		// Sorts in place by ascending mass; Collections.sort is stable, so equal masses keep their
		// input order.
		Collections.sort(target, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				String[] sp1 = o1.split("=");
				String[] sp2 = o2.split("=");
				
				double mz1 = Double.parseDouble(sp1[1]);
				double mz2 = Double.parseDouble(sp2[1]);
				
				if(mz1 < mz2) return -1;
				else if(mz1 > mz2) return 1;
				else return 0;
			}
		});
		
		return target;
	}

	public static Map<Double, ArrayList<String>> removeModification(double targetMz, Map<Double, ArrayList<String>> sortMap, int charge, Integer ppm) {
		
		if(sortMap == null || sortMap.isEmpty()) return null;
		else {
			
			Iterator<Map.Entry<Double, ArrayList<String>>> iterator = sortMap.entrySet().iterator();
			while(iterator.hasNext()) {
				
				Map.Entry<Double, ArrayList<String>> next = iterator.next();
				// Converts the m/z gap to a mass difference: 508.5 and 500.0 at charge 2 give
				// 17.0.
				Double deltaMass = (Math.abs(next.getKey() - targetMz)) * charge;
				
				// The tolerance scales with the candidate: ppm 10, m/z 508.5, charge 2 gives 10e-6
				// * 508.5 * 2 = 0.01017, so a modification of 17.0 ± 0.01017 would match.
				List<Double> subs = unimodList.stream()
						.filter(x -> (Math.abs(deltaMass - Math.abs(x)) <= 1e-6 * ppm * next.getKey() * charge ))
						.collect(Collectors.toList());
				
				if(subs == null || subs.size() <= 0 ) {
					// no matching modification
				} else {
					// Drops the candidate mass and all its scans from the copied map.
					iterator.remove(); // remove if mass difference matches a modification
				}
			}
			
			return sortMap;
		}
	}
	
	public static List<Double> getUnimodList() throws Exception {
		
		// Resolved against the working directory, so the program must be started where the csv
		// folder lies.
		String path = new File(".").getCanonicalPath() + "/csv/unimod.csv";
		List<Double> unimodList = new ArrayList<Double>();
		
		BufferedReader br = new BufferedReader(new FileReader(new File(path)));
		// Skips the header row.
		br.readLine();
		String line = "";
		while((line = br.readLine()) != null) {
			String[] columns = line.split(",");
			// Only the second column is used; a non-numeric value there throws
			// NumberFormatException.
			unimodList.add(Double.parseDouble(columns[1]));
		}
		
		br.close();
		return unimodList;
	}

}
