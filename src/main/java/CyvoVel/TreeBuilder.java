/*
 * Builds and edits trees of TreeElement nodes kept in Vectors of siblings, and flattens them to
 * path-keyed text. addPath and addChild walk a String[] path, matching each segment by name among
 * the current siblings and creating missing nodes. mergeElements and mergeAttributes fold one tree
 * into another, and removeMatching, removeByLabel and renumberIndexes prune nodes and rewrite
 * paths. serializeKeyValue and serializeJson emit one entry per node path, with [n] suffixes for
 * repeated sibling paths. The static flags encodeOutput and skipEmptyGroups are shared by all
 * callers: serializeJson(tree, encode) leaves encodeOutput set for later calls, while
 * serializeJsonWithSkip resets skipEmptyGroups after it returns.
 */
package CyvoVel;

import java.util.ArrayList;
import java.util.Vector;

public class TreeBuilder {
	
	/**
	 * Value types that make serializeJsonTo wrap a leaf in braces or brackets; toFormatType maps
	 * both to PLAIN.
	 */
	public static final int TYPE_OBJECT = 0;
	public static final int TYPE_ARRAY = 1;
	
	/**
	 * Shared by every call and thread; serializeJson(tree, encode) sets it, and each
	 * serializeJsonTo level reads it at its end.
	 */
	private static Boolean encodeOutput = true;
	/**
	 * When true, serializeJsonTo also writes leaves that have no value.
	 */
	private static Boolean skipEmptyGroups = false;
	
	private TreeBuilder() {
	}
	/**
	 * Passes valueType -1, which matches neither wrapping type and maps to PLAIN.
	 */
	public static void addPath(Vector<TreeElement> tree, String[] path, String comment, String value,  boolean replace, boolean quoted, boolean isKey) {
		addPath(tree,path,comment,value,-1,replace,quoted, isKey);
	}
	/**
	 * Segment names are compared exactly, and when several siblings share a name the last one
	 * wins, since the scan does not stop at a match. New nodes, intermediate ones included, take
	 * this call's comment, flags and valueType. An '@' in the last segment names an attribute:
	 * path {"a", "b@id"} with value "7" gives node a, child b and attribute id="7", leaving b's
	 * value alone. With an empty path the value lands on a detached node and the tree is
	 * unchanged.
	 */
	public static void addPath(Vector<TreeElement> tree, String[] path, String comment, String value, int valueType, boolean replace, boolean quoted,boolean isKey) {
		String auxName = "";
		TreeElement pathElement = new TreeElement();
		boolean hasAttribute = false;
		int j;
		String currentPath = "";
		for (int i = 0; i < path.length; i++) {
			auxName = path[i];
			// The segment is appended before the '@' part is cut, so a node first created through
			// "b@id" gets the path "/a/b@id".
			currentPath += "/"+auxName;
			hasAttribute = ((path[i].indexOf('@') > -1) && (i == (path.length - 1))) ? true : false;
			if (hasAttribute) {
				auxName = path[i].substring(0, path[i].indexOf('@'));
			}
			pathElement = new TreeElement();
			for (j = 0; j < tree.size(); j++) {
				if (auxName.equals(tree.elementAt(j).name)) {
					pathElement = tree.elementAt(j);
				}
			}
			// A name that is still null or empty marks the placeholder, meaning no sibling
			// matched.
			if (PlatformUtils.isNullOrEmpty(pathElement.name)) {
				pathElement = new TreeElement();
				pathElement.name = auxName;
				pathElement.comment = comment;
				pathElement.replace = replace;
				pathElement.quoted = quoted;
				pathElement.isKey = isKey;
				pathElement.valueType = valueType;
				pathElement.path = currentPath;
				tree.add(pathElement);
			}
			if (hasAttribute) {
				addAttribute(pathElement, path[i].substring(path[i].indexOf('@') + 1), value, quoted,isKey);
			} else {
				// Descends, so the next segment is looked up among this node's children.
				tree = pathElement.children;
			}
		}
		if (!hasAttribute) {
			pathElement.value = value;
		}
	}
	/**
	 * An attribute whose name already exists is left as it is, so the first value set wins.
	 */
	public static void addAttribute(TreeElement progenie, String attributeName, String attributeValue, boolean quoted,boolean isKey) {
		boolean found = false;
		for(TreeAttribute attr: progenie.attributes) if(attr.name.equals(attributeName)) {
			found=true; break;
		}
		if (!found) {
			TreeAttribute newAttribute = new TreeAttribute(attributeName,attributeValue);
			newAttribute.quoted = quoted;
			newAttribute.keyed = isKey;
			progenie.attributes.add(newAttribute);
		}
	}
	/**
	 * Like addPath, this descends into each node on the path, creating the nodes that do not
	 * exist yet.
	 */
	public static void addChild(Vector<TreeElement> tree, TreeElement element, String[] path) {
		String auxName = "";
		TreeElement pathElement = new TreeElement();
		boolean hasAttribute = false;
		int j;
		String currentPath = "";
		for (int i = 0; i < path.length; i++) {
			auxName = path[i];
			currentPath += "/"+auxName;
			hasAttribute = ((path[i].indexOf('@') > -1) && (i == (path.length - 1))) ? true : false;
			if (hasAttribute) {
				auxName = path[i].substring(0, path[i].indexOf('@'));
			}
			pathElement = new TreeElement();
			for (j = 0; j < tree.size(); j++) {
				if (auxName.equals(tree.elementAt(j).name)) {
					pathElement = tree.elementAt(j);
				}
			}
			if (PlatformUtils.isNullOrEmpty(pathElement.name)) {
				pathElement = new TreeElement();
				pathElement.name = auxName;
				pathElement.path = currentPath;
				tree.add(pathElement);
			}
			// An '@' suffix only shortens the segment name; no attribute is added and the walk
			// descends on every segment.
			tree = pathElement.children;
		}
		if (pathElement != null) {
			// The element is appended under the node for the last segment; with an empty path it
			// goes to a detached node.
			pathElement.children.add(element);
		}
	}
	public static void mergeElements(Vector<TreeElement> keptTree, Vector<TreeElement> mergingTree, int driverType) throws CatalogException {
		TreeBuilder.mergeElements(keptTree,mergingTree,driverType,false);
	}
	/**
	 * mergingName and nameFound remember the previous merging element: if it had the same name and
	 * found no kept match, the next one is appended at once without a search. Every other merging
	 * element is compared with kept siblings in order until a same-named one handles it. Replace
	 * on either side, with driverType 0 or 1, chooses between inserting and merging; without
	 * replace the two are merged in place, and with no match the element is appended.
	 */
	public static void mergeElements(Vector<TreeElement> keptTree, Vector<TreeElement> mergingTree, int driverType, boolean ignoreCase) throws CatalogException {
		String mergingName = "";
		boolean nameFound=false;
		int itMergingTree=0;
		TreeElement mergingElement;
		while (itMergingTree < mergingTree.size()) {
			boolean elementFound = false;
			mergingElement = mergingTree.elementAt(itMergingTree);
			// The first element is compared with the empty starting name, so a merging element
			// with an empty name at index 0 is appended without a search.
			if (!(ignoreCase && PlatformUtils.equalsIgnoreCase(mergingName,mergingElement.name)) && !(!ignoreCase && mergingName.equals(mergingElement.name)) || nameFound) {
				mergingName = mergingElement.name;
				nameFound = false;
			} else {
				keptTree.add(mergingTree.elementAt(itMergingTree));
				itMergingTree++;
				continue;
			}
			for (int itKeptTree = 0; itKeptTree < keptTree.size(); itKeptTree++) {
				TreeElement keptElement = keptTree.elementAt(itKeptTree);
				if ((ignoreCase && PlatformUtils.equalsIgnoreCase(mergingElement.name,keptElement.name)) || (!ignoreCase && mergingElement.name.equals(keptElement.name))) {
					elementFound = true;
					nameFound = true;
					// Nodes with children or attributes take this branch, and bare value nodes
					// take the lower one.
					if (mergingElement.children.size() > 0 || mergingElement.attributes.size() > 0) {
						if (mergingElement.replace || keptElement.replace) {
							if (driverType == 0) {
								if (mergingElement.children.size() > 0) {
									// Under replace with driverType 0, each run of merging
									// elements with the kept node's name becomes a copy of the
									// kept node with the merging children merged in, inserted
									// before the kept node; the recursive call uses the
									// case-sensitive overload.
									while (mergingElement.name.equals(keptElement.name)) {
										TreeElement newElement = keptElement.copy();
										mergeElements(newElement.children,mergingElement.children, driverType);
										keptTree.add(itKeptTree++, newElement);
										if ((itMergingTree + 1) < mergingTree.size()) {
											mergingElement = mergingTree.elementAt(++itMergingTree);
										} else {
											itKeptTree = keptTree.size();
											break;
										}
									}
								} else {
									// A merging node with attributes only is put in front of the
									// kept node x, which is dropped when bare: kept [x] becomes
									// [m] when x has no children or attributes, and [m, x]
									// otherwise.
									boolean removeElement = false;
									if ((keptElement.children.size() == 0) && (keptElement.attributes.size() == 0)) {
										removeElement = true;
									}
									if (!mergingElement.replace) {
										mergingElement.replace = true;
									}
									keptTree.insertElementAt(mergingElement, itKeptTree);
									if (removeElement) {
										keptTree.remove(itKeptTree+1);
									} else {
										itKeptTree++;
									}
									break;
								}
							} else if (driverType == 1) {
								TreeElement auxElement;
								boolean removeElement = false;
								String keyName = "";
								String keyValue = "";
								TreeElement keyElement = null;
								// driverType 1 matches rows by key: the merging node needs a child
								// flagged isKey, else CatalogException 500 is thrown.
								for(TreeElement pe: mergingElement.children) if(pe.isKey) {
									keyElement = pe; break;
								}
								if (keyElement == null) {
									throw new CatalogException("500",
											"Unable to find a key on element "+mergingElement.name+".");
								}
								keyName = keyElement.name;
								keyValue = keyElement.value;
								// Scans kept siblings from the match onward while names agree,
								// looking for one whose key-named child holds the same value; key
								// id=2 against kept rows id=1 and id=2 merges into the second row.
								// Running past the last kept sibling throws.
								while (mergingElement.name.equals(keptElement.name)) {
									auxElement = null;
									for(TreeElement pe: keptElement.children) if(pe.name.equals(keyName)) {
										auxElement = pe; break;
									}
									if (auxElement != null && keyName.equals(auxElement.name) && keyValue.equals(auxElement.value)) {
										mergeElements(keptElement.children,mergingElement.children, driverType);
										itKeptTree = keptTree.size();
										removeElement = true;
										break;
									} else {
										if ((itKeptTree + 1) < keptTree.size()) {
											keptElement = keptTree.elementAt(++itKeptTree);
										} else {
											throw new CatalogException("500",
													"Unable to match key "+keyValue+" with an existing key!");
										}
									}
								}
								// When the scan stops at a differently named sibling, the merging
								// node is inserted there as a new row.
								if (!removeElement) {
									keptTree.insertElementAt(mergingElement, itKeptTree++);
								}
							}
						} else {
							// Without replace, children are merged recursively when either side
							// has any, otherwise the value is copied, and attributes are merged in
							// both cases.
							if ((keptElement.children.size() > 0) || (mergingElement.children.size() > 0)) {
								mergeElements(keptElement.children,mergingElement.children, driverType,ignoreCase);
							} else {
								keptElement.value = mergingElement.value;
							}
							mergeAttributes(keptElement.attributes,mergingElement.attributes,ignoreCase);
							break;
						}
					} else {
						if (mergingElement.replace || keptElement.replace) {
							if (driverType == 0) {
								if (mergingElement.children.size() > 0) {
									while (mergingElement.children.equals(keptElement.name)) {
										TreeElement newElement = keptElement.copy();
										mergeElements(newElement.children,mergingElement.children, driverType);
										keptTree.add(itKeptTree++, newElement);
										if ((itMergingTree + 1) < mergingTree.size()) {
											mergingElement = mergingTree.elementAt(++itMergingTree);
										} else {
											itKeptTree = keptTree.size();
											break;
										}
									}
								} else {
									boolean removeElement = false;
									if ((keptElement.children.size() == 0) && (keptElement.attributes.size() == 0)) {
										removeElement = true;
									}
									if (!mergingElement.replace) {
										mergingElement.replace = true;
									}
									keptTree.insertElementAt(mergingElement, itKeptTree);
									if (removeElement) {
										keptTree.remove(itKeptTree+1);
									} else {
										itKeptTree++;
									}
									break;
								}
							} else if (driverType == 1 ) {
								TreeElement auxElement;
								boolean removeElement = false;
								String keyName = "";
								String keyValue = "";
								TreeElement keyElement = null;
								for(TreeElement pe: mergingElement.children) if(pe.isKey) {
									keyElement = pe; break;
								}
								if (keyElement == null) {
									throw new CatalogException("500",
											"Unable to find a key on element "+mergingElement.name+".");
								}
								keyName = keyElement.name;
								keyValue = keyElement.value;
								while (mergingElement.name.equals(keptElement.name)) {
									auxElement = null;
									for(TreeElement pe: keptElement.children) if(pe.name.equals(keyName)) {
										auxElement = pe; break;
									}
									if (auxElement != null && keyName.equals(auxElement.name) && keyValue.equals(auxElement.value)) {
										mergeElements(keptElement.children,mergingElement.children, driverType);
										itKeptTree = keptTree.size();
										removeElement = true;
										break;
									} else {
										if ((itKeptTree + 1) < keptTree.size()) {
											keptElement = keptTree.elementAt(++itKeptTree);
										} else {
											throw new CatalogException("500",
													"Unable to match key "+keyValue+" with an existing key!");
										}
									}
								}
								if (!removeElement) {
									keptTree.insertElementAt(mergingElement, itKeptTree++);
								}
							}
						} else {
							// A plain node overwrites the kept value, comment and valueType,
							// leaving the kept attributes and children untouched.
							keptElement.value = mergingElement.value;
							keptElement.comment = mergingElement.comment;
							keptElement.valueType = mergingElement.valueType;
							break;
						}
					}
				}
			}
			// elementFound stays false only when no kept sibling shares the name; a replace match
			// under a driverType other than 0 or 1 counts as found but adds nothing.
			if (!elementFound) {
				keptTree.add(mergingTree.elementAt(itMergingTree));
			}
			itMergingTree++;
		}
	}
	public static void mergeAttributes(Vector<TreeAttribute> keptAttributes, Vector<TreeAttribute> mergingAttributes) throws CatalogException {
		mergeAttributes(keptAttributes,mergingAttributes,false);
	}
	/**
	 * Attributes match by name only, with the prefix not compared; a match takes the merging
	 * value, and an unmatched merging attribute object is appended as it is.
	 */
	public static void mergeAttributes(Vector<TreeAttribute> keptAttributes, Vector<TreeAttribute> mergingAttributes, boolean ignoreCase) throws CatalogException {
		boolean attributeFound = false;
		int itMergingAttributes = 0;
		while (itMergingAttributes < mergingAttributes.size()) {
			attributeFound = false;
			int itKeptAttributes = 0;
			while (itKeptAttributes < keptAttributes.size()) {
				TreeAttribute currentMergingAttribute = mergingAttributes.elementAt(itMergingAttributes);
				TreeAttribute currentKeptAttribute = keptAttributes.elementAt(itKeptAttributes);
				if ((ignoreCase && PlatformUtils.equalsIgnoreCase(currentMergingAttribute.name,currentKeptAttribute.name)) || (!ignoreCase && currentMergingAttribute.name.equals(currentKeptAttribute.name))) {
					attributeFound = true;
					currentKeptAttribute.value = currentMergingAttribute.value;
					break;
				} else {
					itKeptAttributes++;
				}
			}
			if (!attributeFound) {
				keptAttributes.add(mergingAttributes.elementAt(itMergingAttributes));
			}
			itMergingAttributes++;
		}
	}
	/**
	 * Takes the direct children of tree named nodeName out of it and returns them in order. The
	 * attribute filter applies only when both arrays are non-null and of equal length. Each listed
	 * attribute the node has must hold the given value, and a listed attribute it lacks does not
	 * stop removal. With names {"id"} and values {"2"}, nodes with id="2" or with no id are
	 * removed, while id="3" stays.
	 */
	public static Vector<TreeElement> removeMatching(Vector<TreeElement> tree, String nodeName, String[] attributeNames, String[] attributeValues) {
		Vector<TreeElement> out = new Vector<TreeElement>();
		boolean clear;
		TreeElement current;
		TreeAttribute currentAttribute;
		int i;
		int j;
		int k;
		i = 0;
		while (i < tree.size()) {
			current = tree.get(i);
			if (current.name.equals(nodeName)) {
				clear = true;
				if ((attributeNames != null) && (attributeValues != null) && 
						(attributeNames.length == attributeValues.length)) {
					j = 0;
					while ((j < attributeNames.length) && clear) {
						boolean attrFound = false;
						k = 0;
						while ((k < current.attributes.size()) && !attrFound) {
							currentAttribute = current.attributes.get(k);
							if (currentAttribute.name.equals(attributeNames[j])) {
								attrFound = true;
								if (!currentAttribute.value.equals(attributeValues[j])) {
									clear = false;
									break;
								}
							}
							k++;
						}
						j++;
					}
				}
				if (clear) {
					out.add(current);
					tree.remove(i);
					// Steps back so that the element shifted into slot i is checked next.
					i--;
				}
			}
			i++;
		}
		return out;
	}
	/**
	 * Numbers the nodes named nodeName in list order. The first keeps the path up to the first '['
	 * piece from PlatformUtils.split, and later ones get [1], [2] and so on: "/a/b[5]", "/a/b" and
	 * "/a/b[9]" become "/a/b", "/a/b[1]" and "/a/b[2]".
	 */
	public static void renumberIndexes(Vector<TreeElement> outNodes, String nodeName) {
		int i = 0;
		String[] path;
		for(TreeElement it: outNodes) if(it.name.equals(nodeName)) {
			path = PlatformUtils.split(it.path,"[");
			if (path.length > 0) {
				it.path = path[0] + ((i > 0) ? "[" + i + "]" : "");
			}
			i++;
		}
	}
	public static String serializeKeyValue(Vector<TreeElement> tree) throws CatalogException {
		KeyValueWriter w = new KeyValueWriter();
		w.setSorted(false);
		return serializeKeyValueTo(tree, w, new Vector<String>());
	}
	/**
	 * All levels write into the one writer w, so only the top-level return matters. A node is
	 * written when it has a value or attributes, with attribute keys first as path@name or
	 * path@prefix:name; children are visited whether or not the node itself was written.
	 */
	private static String serializeKeyValueTo(Vector<TreeElement> tree, KeyValueWriter w, Vector<String> childPath) throws CatalogException {
		TreeElement pathElement = null;
		TreeAttribute attrElement = null;
		ArrayList<String> arrayIndexes = new ArrayList<String>();
		for (int i = 0; i < tree.size(); i++) {
			pathElement = tree.elementAt(i);
			String suffix = "";
			if ((!PlatformUtils.isNullOrEmpty(pathElement.value)) || (pathElement.attributes.size() > 0)) {
				// arrayIndexes is per sibling list, so a second sibling with the same path gets
				// "[1]" and a third gets "[2]".
				if (arrayIndexes.contains(pathElement.path)) {
					suffix = TreeBuilder.indexSuffix(arrayIndexes, pathElement.path);
				}
				for (int j = 0; j < pathElement.attributes.size(); j++) {
					attrElement = pathElement.attributes.get(j);
					if (PlatformUtils.isNullOrEmpty(attrElement.prefix)) {
						w.put(pathElement.path + suffix +"@"+attrElement.name, attrElement.value);
					} else {
						w.put(pathElement.path + suffix +"@"+attrElement.prefix+":"+attrElement.name, attrElement.value);
					}
				}
				w.put(pathElement.path + suffix, pathElement.value);
				arrayIndexes.add(pathElement.path);
			}
			childPath.add(pathElement.path);
			if (pathElement.children.size() > 0) {
				serializeKeyValueTo(pathElement.children, w, childPath);
			}
		}
		return w.toString();
	}
	public static String serializeJson(Vector<TreeElement> tree) throws CatalogException {
		return serializeJsonTo(tree, new JsonWriter());
	}
	public static String serializeJson(Vector<TreeElement> tree, Boolean encode) throws CatalogException {
		// The flag is stored in the static field and stays in force for later serializeJson(tree)
		// calls.
		TreeBuilder.encodeOutput = encode;
		return serializeJson(tree);
	}
	public static String serializeJsonWithSkip(Vector<TreeElement> tree, Boolean encode, Boolean skip) throws CatalogException {
		TreeBuilder.skipEmptyGroups = skip;
		String out = serializeJson(tree, encode);
		TreeBuilder.skipEmptyGroups = false;
		return out;
	}
	/**
	 * Leaf values are trimmed and wrapped by valueType: TYPE_ARRAY turns "1,2" into "[1,2]" and an
	 * empty value into "[]", and TYPE_OBJECT does the same with braces. Non-leaf values are kept
	 * untrimmed. Keys go through normalizePath, and repeated sibling paths get [n] suffixes as in
	 * serializeKeyValueTo.
	 */
	private static String serializeJsonTo(Vector<TreeElement> tree, JsonWriter w) throws CatalogException {
		ArrayList<String> arrayIndexes = new ArrayList<String>();
		int valueType;
		String value;
		char c;
		for (int i = 0; i < tree.size(); i++) {
			TreeElement pathElement = tree.elementAt(i);
			valueType = pathElement.valueType;
			value = pathElement.value;			
			if (pathElement.children.size() == 0) { // leaf
				value = pathElement.value.trim();
				
				if (pathElement.valueType == TreeBuilder.TYPE_ARRAY) { // array				
					if (!PlatformUtils.isNullOrEmpty(value)) {
						c = value.charAt(0);
						if (c != '[') {
							value = "["+value;
						}							
						c = value.charAt(value.length() - 1);
						if (c != ']') {
							value += "]";
						}
					} else {
						value = "[]";
					}
				}
				
				if (pathElement.valueType == TreeBuilder.TYPE_OBJECT) { // object				
					if (!PlatformUtils.isNullOrEmpty(value)) {
						c = value.charAt(0);
						if (c != '{') {
							value = "{"+value;
						}							
						c = value.charAt(value.length() - 1);
						if (c != '}') {
							value += "}";
						}
					} else {
						value = "{}";
					}
				}
				
			}
			// with the flag set, empty leaves are written as well
			if (!PlatformUtils.isNullOrEmpty(value) || (skipEmptyGroups && (pathElement.children.size() <= 0))
					|| pathElement.attributes.size() > 0) {
				String suffix = "";
				if (arrayIndexes.contains(pathElement.path)) {
					suffix = TreeBuilder.indexSuffix(arrayIndexes, pathElement.path);
				}
				for (int j = 0; j < pathElement.attributes.size(); j++) {
					TreeAttribute attrElement = pathElement.attributes.get(j);
					w.put(TreeBuilder.normalizePath(pathElement.path) + suffix +"@"+attrElement.name, attrElement.value);
				}
				// The value entry carries the format that toFormatType derives from valueType.
				w.put(TreeBuilder.normalizePath(pathElement.path) + suffix, value, TreeBuilder.toFormatType(valueType));
				arrayIndexes.add(pathElement.path);
			}
			if (pathElement.children.size() > 0) {
				serializeJsonTo(pathElement.children, w);
			}
		}
		// With encodeOutput set, each recursion level formats its own result, but only the outer
		// return reaches the caller.
		if (TreeBuilder.encodeOutput) {
			return  PlatformUtils.formatOutput(w.toString());
		} else {
			return w.toString();
		}
	}
	/**
	 * Wrapped object and array values, and the default -1, are emitted plain; codes outside -1 to
	 * 5 fall back to STRING.
	 */
	private static int toFormatType(int type) {
		if ((type == -1) || (type == 0) || (type == 1)) {
			return ValueFormat.PLAIN;
		} else if (type == 2) {
			return ValueFormat.STRING;
		} else if (type == 3) {
			return ValueFormat.NUMBER;
		} else if (type == 4) {
			return ValueFormat.BOOLEAN;
		} else if (type == 5) {
			return ValueFormat.NULL;
		}
		return ValueFormat.STRING;
	}
	private static String normalizePath(String path) {
		// Folds a slash before an index into the preceding segment: "/a/[0]/b" becomes "/a[0]/b".
		return PlatformUtils.replace(path, "/[", "[");
	}
	/**
	 * Counts earlier entries for the path; since callers invoke it only once the path is present,
	 * the smallest suffix is [1].
	 */
	private static String indexSuffix(ArrayList<String> arrayIndexes, String path) {
		Integer index = 0;
		for(String it: arrayIndexes) if(it.equals(path)) {
			index++;
		}
		return "["+index+"]";
	}
	/**
	 * Searches depth-first for the first node whose path equals parent, ignoring case. It then
	 * removes that node and every sibling with its name through removeMatching with empty filters,
	 * discarding the returned list. The return ends only the current level's loop.
	 */
	public static void removeByLabel(Vector<TreeElement> tree, String parent) {
		for(TreeElement it: tree) {
			if (PlatformUtils.equalsIgnoreCase(it.path, parent)) {
				removeMatching(tree, it.name, new String[] {}, new String[] {});
				return;
			} else {
				removeByLabel(it.children, parent);
			}
		}
	}
}
