/*
 * Holds a slash-separated path of mnemonics as a list of segments and checks its typed segments
 * against the complex types of one solution cartridge. parse and split turn a string into segments
 * and keep slashes inside {namespace} braces together. toString turns the segments back into a
 * string, so a path can be copied by a round trip. Each public check builds a new inner Analyzer,
 * which stacks the segments with the root on top and looks up the path's master order template
 * node. Its methods enter the cartridge's solution context, pop segments one by one, and exit the
 * context in a finally block.
 */
package com.brivanex.oms.model.datadictionary;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.metadata.MnemonicPathDef;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.Validate;

public class MnemonicPath implements MnemonicPathDef, Serializable {
	
	private static final long serialVersionUID = 9179038308351218535L;
	/**
	 * Segments in root-to-leaf order. getPath returns this live list, and the List constructor
	 * keeps the caller's list as given, so changes made through either show in this path.
	 */
	private final List<String> path;
	/**
	 * pathId and nodeId travel with the segments but take no part in equals, hashCode or toString,
	 * so two paths with the same segments are equal whatever their ids.
	 */
	private Long pathId;
	private Long nodeId;
	
	/**
	 * Caches filled on first use. They are transient, so they are rebuilt after deserialization; a
	 * hashCode of 0 means it has not been computed yet.
	 */
	private transient int hashCode = 0;
	private transient String toString;
	
	/**
	 * Matches a {...} group and everything after it up to the next slash or the end; group 1 is
	 * that slash or the empty end match, so a segment ends just before it.
	 */
	private static final Pattern TOKEN_WITH_BRACES_PATTERN = Pattern.compile("\\{.+?\\}.*?(/|$)");
	private static final Pattern TOKEN_PATTERN = Pattern.compile("/");
	
	/**
	 * parse always builds a MnemonicPath, so the cast holds; null input gives an empty path.
	 */
	public static MnemonicPath buildFromString(String pathString) {
		return (MnemonicPath) parse(pathString);
	}
	
	/**
	 * Each check builds a new Analyzer because the Analyzer looks up its template node only when
	 * built, and two of its checks empty the segment stack as they run.
	 */
	@Override
	public boolean equalOrSubsetOf(MnemonicPathDef menmonicPath,
			long cartridgeId) {
		Analyzer analyzer = new Analyzer(cartridgeId);
		return analyzer.equalOrSubsetOf(menmonicPath);
	}

	@Override
	public Collection<MnemonicPathDef> getConcretePaths(long cartridgeId) {
		Analyzer analyzer = new Analyzer(cartridgeId);
		return analyzer.getConcretePaths();
	}

	@Override
	public boolean isAbstractPath(long solutionCartridgeId) {
		Analyzer analyzer = new Analyzer(solutionCartridgeId);
		return analyzer.isAbstractPath();
	}

	/**
	 * @deprecated use {@link #buildFromString(String)} instead.
	 */
	@Deprecated
	public static MnemonicPath buildFromLegacyString(String pathString) {
		return (MnemonicPath)parse(pathString);
	}

	/**
	 * Example: "/a/b//c/" loses its leading slash, splits into a, b, an empty segment and c, and
	 * the empty one is skipped, giving [a, b, c].
	 */
	protected static MnemonicPathDef parse(String pathString) {
		
		if (pathString == null) {
			return new MnemonicPath();
		}

		String normalized;
		if (pathString.startsWith("/")) {
			normalized = pathString.substring(1);
		} else {
			normalized = pathString;
		}
		
		final String[] mnemonics = split(normalized);
		final List<String> path = new LinkedList<String>();
		
		for (String mnemonic : mnemonics) {
			if (!"".equals(mnemonic)) {
				path.add(mnemonic);
			}
		}

		return new MnemonicPath(path);
	}
	
	/**
	 * Takes one segment per pass, from the front of the remaining text, until nothing is left;
	 * double quotes become single quotes in every segment.
	 */
	protected static final String[] split(String normalizedPath) {
		
		ArrayList<String> pathsArray = new ArrayList<String>();
		String remainingPath = normalizedPath;
		
		while (remainingPath != null && !remainingPath.isEmpty()) {
			Matcher tokenWithBracesMatcher = TOKEN_WITH_BRACES_PATTERN.matcher(remainingPath);
			Matcher tokenMatcher = TOKEN_PATTERN.matcher(remainingPath);
			boolean tokenWithBracesMatched = tokenWithBracesMatcher.find();
			boolean tokenMatched = tokenMatcher.find();
			if (tokenWithBracesMatched && tokenMatched && tokenWithBracesMatcher.start() < tokenMatcher.start()) {
				pathsArray.add(remainingPath.substring(0, tokenWithBracesMatcher.start(1)).replaceAll("\"", "'"));
				remainingPath = remainingPath.substring(tokenWithBracesMatcher.end());
			} else if (tokenMatched) {
				// end()-1 is the slash itself, so the segment stops before it; a slash at the
				// front yields an empty segment, which parse drops.
				pathsArray.add(remainingPath.substring(0, tokenMatcher.end()-1).replaceAll("\"", "'"));
				remainingPath = remainingPath.substring(tokenMatcher.end());
			} else {
				// No slash left, so the rest is the last segment.
				pathsArray.add(remainingPath.replaceAll("\"", "'"));
				remainingPath = null;
			}
		}
		
		return pathsArray.toArray(new String[pathsArray.size()]);
	}

	//constructors
	
	public MnemonicPath() {
		path = new LinkedList<String>();
	}
	
	public MnemonicPath(String mnemonic) {
		this();
		if (mnemonic != null && !"".equals(mnemonic)) {
			path.add(mnemonic);
		}
	}
	
	/**
	 * The new path gets its own list, so later changes to either path do not affect the other;
	 * null gives an empty path.
	 */
	public MnemonicPath(MnemonicPathDef mnemonicPath) {
		if (mnemonicPath != null) {
			path = new LinkedList<String>(Arrays.asList(mnemonicPath.split()));
		} else {
			path = new LinkedList<String>();
		}
	}
	
	/**
	 * Keeps the given list itself. The path-building methods in this class always pass a new list,
	 * so their results do not share segments with this path.
	 */
	public MnemonicPath(List<String> path) {
		this.path = path;
	}
	
	// business logic
	
	@Override
	public String getMnemonic() {
		if (getPath().isEmpty()) {
			return "";
		} else {
			return getPath().get(getPath().size() - 1);
		}
	}
	
	@Override
	public String getRootMnemonic() {
		if (getPath().isEmpty()) {
			return "";
		} else {
			return getPath().get(0);
		}
	}
	
	/**
	 * On an empty path this returns the same instance; otherwise it returns a new path without the
	 * last segment.
	 */
	@Override
	public MnemonicPath getPathToMnemonic() {
		if (getPath().isEmpty()) {
			return this;
		} else {
			List<String> subPath = new LinkedList<String>(getPath());
			subPath.remove(subPath.size() - 1);
			return new MnemonicPath(subPath);
		}
	}
	
	/**
	 * Null or blank input returns this same instance; otherwise a new path is returned and this
	 * one is unchanged. The string overloads ignore blank input, while the MnemonicPathDef
	 * overloads check only for null.
	 */
	@Override
	public MnemonicPath prepend(String root) {
		if (root == null || "".equals(root.trim())) {
			return this;
		}
		List<String> prepend = new LinkedList<String>(getPath());
		prepend.add(0, root);
		return new MnemonicPath(prepend);
	}
	
	@Override
	public MnemonicPath prepend(MnemonicPathDef parentPath) {
		if (parentPath == null) {
			return this;
		}
		List<String> prepend = new LinkedList<String>(Arrays.asList(parentPath.split()));
		prepend.addAll(getPath());
		return new MnemonicPath(prepend);
	}
	
	@Override
	public MnemonicPath append(String child) {
		if (child == null || "".equals(child.trim())) {
			return this;
		}
		List<String> append = new LinkedList<String>(getPath());
		append.add(child);
		return new MnemonicPath(append);
	}
	
	@Override
	public MnemonicPath append(MnemonicPathDef childPath) {
		if (childPath == null) {
			return this;
		}
		List<String> append = new LinkedList<String>(getPath());
		append.addAll(Arrays.asList(childPath.split()));
		return new MnemonicPath(append);
	}

	public List<String> getPath() {
		return path;
	}

	public Long getNodeId() {
		return nodeId;
	}

	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public Long getPathId() {
		return pathId;
	}

	public void setPathId(Long pathId) {
		this.pathId = pathId;
	}

	/**
	 * getConcretePaths calls this on its own copies to swap one typed segment in place. It clears
	 * the cached toString so the next call shows the new segment.
	 */
	protected void replaceSegment(int index, String segment) {
		path.remove(index);
		path.add(index, segment);
		//reset the toString
		toString = null;
	}

	@Override
	public String[] split() {
		return getPath().toArray(new String[getPath().size()]);
	}

	// Object overrides
	
	@Override
	public boolean equals(Object o) {
		
		if (o == this) {
			return true;
		}
		
		// Only MnemonicPath instances can be equal here; another MnemonicPathDef with the same
		// segments is not.
		if (!(o instanceof MnemonicPath)) {
			return false;
		}
		
		MnemonicPath other = (MnemonicPath) o;

		return ListUtils.isEqualList(this.getPath(), other.getPath());
	}
	
	@Override
	public int hashCode() {
		
		// Example: an empty path gives 37*17 + 1 = 630, since an empty List hashes to 1.
		if (hashCode == 0) { 
			int result = 17;
			int c = getPath().hashCode();
			result = 37 * result + c;
			hashCode = result;
		}
		
		return hashCode;
	}
	
	@Override
	public String toString() {
		
		// An empty path renders as "/" and [a, b] as "/a/b". parse reads both back to the same
		// segments, which getConcretePaths relies on to copy paths.
		if (toString == null) { 
			if (getPath().isEmpty()) {
				toString = "/";
			} else {
				StringBuilder b = new StringBuilder();
				for (String mnemonic : getPath()) {
					b.append("/").append(mnemonic);
				}
				toString = b.toString();
			}
		}
		
		return toString;
	}
	
	/**
	 * For the scope of a selected Solution Package, checks whether the path 
	 * contains a complex child OR references a complex type.
	 */
	protected class Analyzer {
		
		/**
		 * Holds the root on top: for [a, b, c] the stack holds c, b, a from the bottom, so the
		 * first pop gives a. isAbstractPath and equalOrSubsetOf empty it as they run.
		 */
		private Stack<String> pathStack;
		private long solutionCartridgeId;
		/**
		 * Node found for this path at construction; every isCDTPath() call reads it.
		 */
		private MasterOrderTemplateNode motNode;
		
		/**
		 * Sets up only the stack; solutionCartridgeId stays 0 and motNode stays null.
		 */
		protected Analyzer() {
			setPathStack();
		}
		
		/**
		 * The cartridge id has to be set before the template node lookup, which uses it.
		 */
		protected Analyzer(final long solutionCartridgeId) {
			setPathStack();
			setSolutionCartridgeId(solutionCartridgeId);
			setMasterOrderTemplateNode();
		}
		
		/**
		 * Does this path have any complex type entities that are abstract types.
		 */
		public boolean isAbstractPath() {

			SolutionContext ctx = null;
			try {				
				// The context is entered before any complex type lookup, and finally always exits
				// it, including when Validate throws.
				ctx = SolutionContext.enterSolutionContext(Long.valueOf(this.solutionCartridgeId));
				
				ComplexTypeManager cdtMgr = getComplexTypeManager();
				
				if (!isCDTPath()) {
					return false;
				}
				
				while (!pathStack.isEmpty()) {

					//Stacked segments have the form: 
					//amc:Mnemonic[@type='{TypeNamespace}TypeName'] where 
					//Mnemonic = element name, e.g., TransportRoute
					//TypeName = CDT, e.g., TransportRouteCDT
					//TypeNamespace = CDT namespace, e.g., http://xmlns.oracle.com/communications/amc/model/TransportRouteCDT
					String segment = pathStack.pop();
					NamespaceHelper nameHelper = new NamespaceHelper(segment);
					if (nameHelper.getComplexTypeName().endsWith("omsAny")) {
						continue;
					}
					ComplexType complexType = cdtMgr
						.getEntity(nameHelper
								.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
					// Validate.notNull throws NullPointerException with this message when no type
					// is found, which ends the check.
					Validate.notNull(complexType, 
						String.format("Complex Type entity not found for: %s[@type='{%s}%s']", nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace()));
					
					// Returns true at the first abstract type found walking from the root; omsAny
					// segments are never looked up.
					if (complexType.getAbstract()) {
						return true;
					}
				}
				
				return false;
				
			} finally {
				if (ctx != null) {
					SolutionContext.exitSolutionContext(ctx);
				}
			}
		}
		
		/**
		 * Is this path equal to, or contained within the targetPath.
		 * @param targetPath
		 */
		public boolean equalOrSubsetOf(MnemonicPathDef targetPath) {
			
			SolutionContext ctx = null;
			try {				
				ctx = SolutionContext.enterSolutionContext(Long.valueOf(this.solutionCartridgeId));
				
				ComplexTypeManager cdtMgr = getComplexTypeManager();
				
				// A target that is not a MnemonicPath fails this cast with ClassCastException.
				MnemonicPath target = (MnemonicPath)targetPath;
				// Unless both this path and the target map to complex type nodes, the answer is
				// plain segment equality.
				if (!isSourceAndTargetCDTPath(target)) {
					return MnemonicPath.this.equals(target);
				}
				
				Stack<String> targetPathStack = new Stack<String>();
				targetPathStack.addAll(target.path);
				// Built the same way as pathStack so both stacks pop from the root in step.
				Collections.reverse(targetPathStack);
				
				// Paths of different length never match, so a shorter path does not count as a
				// prefix.
				if (targetPathStack.size() != pathStack.size()) {
					return false;
				}
				
				while (!pathStack.isEmpty()) {

					//Stacked segments have the form: 
					//amc:Mnemonic[@type='{TypeNamespace}TypeName'] where 
					//Mnemonic = element name, e.g., TransportRoute
					//TypeName = CDT, e.g., TransportRouteCDT
					//TypeNamespace = CDT namespace, e.g., http://xmlns.oracle.com/communications/amc/model/TransportRouteCDT
					String segment = pathStack.pop();
					String tergetSegment = targetPathStack.pop();
					NamespaceHelper nameHelper = new NamespaceHelper(segment);
					NamespaceHelper targetNameHelper = new NamespaceHelper(tergetSegment);
					
					// Mnemonics must match exactly; only the types may differ.
					if (!nameHelper.getMnemonic().equals(targetNameHelper.getMnemonic())) {
						return false;
					}

					// omsAny on either side accepts the pair without a type lookup.
					if (nameHelper.getComplexTypeName().endsWith("omsAny") ||
						targetNameHelper.getComplexTypeName().endsWith("omsAny")) {
						continue;
					}
					
					ComplexType complexType = cdtMgr
						.getEntity(nameHelper
								.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
					Validate.notNull(complexType, 
						String.format("Complex Type entity not found for: %s[@type='{%s}%s']", nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace()));

					ComplexType targetComplexType = cdtMgr
						.getEntity(targetNameHelper
								.getComplexTypeName(), targetNameHelper.getComplexTypeNamespace());
					Validate.notNull(targetComplexType, 
						String.format("Target Complex Type entity not found for: %s[@type='{%s}%s']", targetNameHelper.getMnemonic(), targetNameHelper.getComplexTypeName(), targetNameHelper.getComplexTypeNamespace()));
		
					List<ComplexType> targetExtendedTypes = 
						getComplexTypeManager().getConcreteTypes(targetComplexType);
					// Passes when the source type equals the target type or is one of the target's
					// concrete types. Example: target typed Base with concrete types DerivedA and
					// DerivedB, source typed DerivedA: passes. Source Base against target DerivedA
					// fails unless Base is among DerivedA's concrete types.
					if (!targetExtendedTypes.contains(complexType) &&
							!targetComplexType.equals(complexType)) {
						return false;
					}
				}
				
				return true;
				
			} finally {
				if (ctx != null) {
					SolutionContext.exitSolutionContext(ctx);
				}
			}
		}
		
		/**
		 * Create a collection of mnemonicPaths where each one is a concrete path.
		 */
		public List<MnemonicPathDef> getConcretePaths() {
			
			List<MnemonicPathDef> concretePaths = new ArrayList<MnemonicPathDef>();
			
			SolutionContext ctx = null;
			try {				
				ctx = SolutionContext.enterSolutionContext(Long.valueOf(this.solutionCartridgeId));
				
				ComplexTypeManager cdtMgr = getComplexTypeManager();
				
				// A path that is not complex is its own single concrete path.
				if (!isCDTPath()) {
					concretePaths.add(MnemonicPath.this);
					return concretePaths;
				}
				
				Stack<String> path = new Stack<String>();
				// Copying leaves pathStack untouched; Stack.addAll keeps element order, so pops
				// still start at the root.
				path.addAll(pathStack);
				// Counts every popped segment, omsAny ones included, so index always equals the
				// segment's position in the path list.
				int index = -1;
				//Path is being processed in a LIFO orde.
				while (!path.isEmpty()) {
					//Stacked segments have the form: 
					//amc:Mnemonic[@type='{TypeNamespace}TypeName'] where 
					//Mnemonic = element name, e.g., TransportRoute
					//TypeName = CDT, e.g., TransportRouteCDT
					//TypeNamespace = CDT namespace, e.g., http://xmlns.oracle.com/communications/amc/model/TransportRouteCDT
					index++;
					String segment = path.pop();
					NamespaceHelper nameHelper = new NamespaceHelper(segment);
					String mnemonic = nameHelper.getMnemonic();
					if (nameHelper.getComplexTypeName().endsWith("omsAny")) {
						continue;
					}
					ComplexType complexType = cdtMgr
						.getEntity(nameHelper
							.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
						Validate.notNull(complexType, 
							String.format("Complex Type entity not found for: %s[@type='{%s}%s']", mnemonic, nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace()));

					List<ComplexType> concreteTypes = 
						getComplexTypeManager().getConcreteTypes(complexType);
					
					// A new map each level; every path gets an entry at that level when concrete
					// types exist. A segment with none leaves the earlier paths as they are, as a
					// first typed segment without any does.
					Map<Integer, ComplexType> pathTypeMap = new HashMap<Integer, ComplexType>();
					//Build the concrete path from the hierarchy of complex types.
					if (concretePaths.size() == 0) {
						// Example: a first typed segment with concrete types A1 and A2 makes two
						// copies of this path, mapped 0 to A1 and 1 to A2.
						for (int i = 0; i < concreteTypes.size(); i++) {
							// Copying through toString and parse gives each copy its own segment
							// list, so replaceSegment can change it without touching this path.
							concretePaths.add(MnemonicPath.buildFromString(MnemonicPath.this.toString()));
							pathTypeMap.put(concretePaths.size()-1, concreteTypes.get(i));
						}
					} else {
						// Continuing the example, a next segment with B1 and B2 keeps path 0 for
						// B1, adds path 2 (a copy of 0) for B2, keeps path 1 for B1, adds path 3
						// for B2: A1B1, A2B1, A1B2, A2B2.
						int initialSize = concretePaths.size();
						for (int j = 0; j < initialSize; j++) {
							for (int k = 0; k < concreteTypes.size(); k++) {
								if (k == 0) {
									//expand the current
									pathTypeMap.put(j, concreteTypes.get(k));
								} else {
									//add to the list
									concretePaths.add(MnemonicPath.buildFromString(concretePaths.get(j).toString()));
									pathTypeMap.put(concretePaths.size()-1, concreteTypes.get(k));
								}
							}
						}
					}
					
					//Tack concrete type onto each of the paths.
					for (int j = 0; !concreteTypes.isEmpty() && j < concretePaths.size(); j++) {
						
						//replace the given path entry with the expanded path type
						ComplexType concreteType = pathTypeMap.get(j);
						MnemonicPath concretePath = (MnemonicPath)concretePaths.get(j);
						
						String concreteSegment = String.format("%s[@type='{%s}%s']", 
								mnemonic, concreteType.getNamespace(), concreteType.getName());

						// Every path, original or copy, gets the segment at this level replaced
						// with mnemonic[@type='{namespace}name'] of its mapped type.
						concretePath.replaceSegment(index, concreteSegment);
					}
				}
				
				// Empty when no segment yielded a concrete type, for instance when every segment
				// is omsAny.
				return concretePaths;
				
			} finally {
				if (ctx != null) {
					SolutionContext.exitSolutionContext(ctx);
				}
			}
		}
		
		protected void setSolutionCartridgeId(long solutionCartridgeId) {
			this.solutionCartridgeId = solutionCartridgeId;
		}
		
		protected void setMasterOrderTemplateNode() {
			this.motNode = MasterOrderTemplate.getInstance().findMasterOrderTemplateNode(MnemonicPath.this, this.solutionCartridgeId);
		}

		protected void setPathStack() {
			// Guarded so the stack is built only once per Analyzer.
			if (pathStack == null) {
				pathStack = new Stack<String>();
				pathStack.addAll(MnemonicPath.this.path);
				Collections.reverse(pathStack);
			}
		}
		
		protected boolean isSourceAndTargetCDTPath(MnemonicPathDef target) {
			// The target side uses the narrower isCDTPath(node), which does not accept reference
			// nodes.
			if (isCDTPath() &&
				isCDTPath(MasterOrderTemplate.getInstance().findMasterOrderTemplateNode((MnemonicPath)target, this.solutionCartridgeId))) {
					return true;
			}
			return false;
		}
		
		protected ComplexTypeManager getComplexTypeManager() {
			// Fetched from the resolver singleton on every call.
			return ComplexTypeResolver.getInstance().getComplexTypeManager();
		}
		
		/**
		 * True for a complex type child element, a COMPLEX_TYPE node, or a REFERENCE node whose
		 * referenced node is COMPLEX_TYPE.
		 */
		protected boolean isCDTPath() {
			//If this is a Root complex type node or a Non-Collection Child node
			return motNode.isComplexTypeChildElement() || 
					motNode.isType(DataType.COMPLEX_TYPE) ||
					isRefCDTPath();
		}
		
		private boolean isRefCDTPath() {
			//This is a reference to a Root complex type node
			if (motNode.isType(DataType.REFERENCE) &&
				motNode.getReferencedMotNode() != null &&
				motNode.getReferencedMotNode().isType(DataType.COMPLEX_TYPE)) {
				return true;
			}
			return false;
		}
		
		private boolean isCDTPath(MasterOrderTemplateNode motNode) {
			//If this is a Root complex type node or a Non-Collection Child node
			return motNode.isComplexTypeChildElement() || 
					motNode.isType(DataType.COMPLEX_TYPE);
		}
	}
}
