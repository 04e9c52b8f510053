/*
 * Holds a path as an ordered list of segment strings, root first, parsed from slash-separated text
 * by parse and split and printed back by toString with a slash before each segment. append,
 * prepend and getPathToMnemonic return new instances and leave this one alone, but they return
 * this itself when given null or blank input or an empty path. The inner Analyzer is built fresh
 * for each cartridge-scoped query. It looks up this path's MasterOrderTemplate node and, for
 * complex-type paths, enters a SolutionContext to resolve each segment's complex type, answering
 * abstractness, subset matching and concrete expansion. hashCode and toString are cached in
 * transient fields.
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

import org.apache.commons.lang3.Validate;

public class MnemonicPath implements MnemonicPathDef, Serializable {
   private static final long serialVersionUID = 9179038308351218535L;
   /**
    * Segments in order from root to leaf; the List constructor keeps the caller's list itself, so
    * changes either side are shared.
    */
   private final List<String> path;
   /**
    * pathId and nodeId are plain holders: equals, hashCode and toString ignore them.
    */
   private java.lang.Long pathId;
   private java.lang.Long nodeId;
   /**
    * Zero means not yet computed; a computed value of zero is recomputed on every call.
    */
   private transient int hashCode = 0;
   /**
    * Built on first toString and reset by replaceSegment so the next call rebuilds it.
    */
   private transient String toString;
   /**
    * Lazily matches a braced part up to its first closing brace, then the shortest run to the next
    * '/' or the end; group 1 is that '/' (or empty at the end).
    */
   private static final Pattern TOKEN_WITH_BRACES_PATTERN = Pattern.compile("\\{.+?\\}.*?(/|$)");
   private static final Pattern TOKEN_PATTERN = Pattern.compile("/");

   public static MnemonicPath buildFromString(String pathString) {
      return (MnemonicPath) parse(pathString);
   }

   /**
    * A new Analyzer is built on each call because its segment stack is consumed by the comparison.
    */
   public boolean equalOrSubsetOf(MnemonicPathDef menmonicPath, long cartridgeId) {
      MnemonicPath.Analyzer analyzer = new MnemonicPath.Analyzer(cartridgeId);
      return analyzer.equalOrSubsetOf(menmonicPath);
   }

   public Collection<MnemonicPathDef> getConcretePaths(long cartridgeId) {
      MnemonicPath.Analyzer analyzer = new MnemonicPath.Analyzer(cartridgeId);
      return analyzer.getConcretePaths();
   }

   public boolean isAbstractPath(long solutionCartridgeId) {
      MnemonicPath.Analyzer analyzer = new MnemonicPath.Analyzer(solutionCartridgeId);
      return analyzer.isAbstractPath();
   }

   @Deprecated
   public static MnemonicPath buildFromLegacyString(String pathString) {
      return (MnemonicPath) parse(pathString);
   }

   /**
    * null gives an empty path; one leading '/' is dropped and empty segments are discarded.
    * Example: "//a//b" becomes "/a//b", split yields "", "a", "", "b", and the result is [a, b].
    */
   protected static MnemonicPathDef parse(String pathString) {
      if (pathString == null) {
         return new MnemonicPath();
      } else {
         String normalized;
         if (pathString.startsWith("/")) {
            normalized = pathString.substring(1);
         } else {
            normalized = pathString;
         }

         String[] mnemonics = split(normalized);
         List<String> path = new LinkedList<String>();

         for (String mnemonic : mnemonics) {
            if (!"".equals(mnemonic)) {
               path.add(mnemonic);
            }
         }

         return new MnemonicPath(path);
      }
   }

   // A segment with a braced namespace may contain '/' inside the braces, so it ends only after the braces.
   protected static final String[] split(String normalizedPath) {
      ArrayList<String> pathsArray = new ArrayList<String>();
      String remainingPath = normalizedPath;

      // A trailing '/' leaves an empty remainder and ends the loop, so "a/" yields only "a".
      while (remainingPath != null && !remainingPath.isEmpty()) {
         Matcher tokenWithBracesMatcher = TOKEN_WITH_BRACES_PATTERN.matcher(remainingPath);
         Matcher tokenMatcher = TOKEN_PATTERN.matcher(remainingPath);
         boolean tokenWithBracesMatched = tokenWithBracesMatcher.find();
         boolean tokenMatched = tokenMatcher.find();
         if (tokenWithBracesMatched && tokenMatched) {
            // The braced token wins only when it starts before the first plain '/'; in
            // "a/b[@type='{x}T']" the plain '/' at 1 comes first, so "a" is split off normally.
            if (tokenWithBracesMatcher.start() < tokenMatcher.start()) {
               // start(1) is where the ending '/' (or the string end) sits, and end() skips past
               // it for the next pass.
               pathsArray.add(remainingPath.substring(0, tokenWithBracesMatcher.start(1)).replaceAll("\"", "'"));
               remainingPath = remainingPath.substring(tokenWithBracesMatcher.end());
               continue;
            }
         }

         if (tokenMatched) {
            // end() - 1 is the index of the '/' itself, so the separator is left out of the
            // segment.
            pathsArray.add(remainingPath.substring(0, tokenMatcher.end() - 1).replaceAll("\"", "'"));
            remainingPath = remainingPath.substring(tokenMatcher.end());
         } else {
            pathsArray.add(remainingPath.replaceAll("\"", "'"));
            remainingPath = null;
         }
      }

      return (String[]) pathsArray.toArray(new String[pathsArray.size()]);
   }

   public MnemonicPath() {
      this.path = new LinkedList();
   }

   /**
    * null or "" gives an empty path rather than a single empty segment.
    */
   public MnemonicPath(String mnemonic) {
      this();
      if (mnemonic != null && !"".equals(mnemonic)) {
         this.path.add(mnemonic);
      }

   }

   /**
    * Copies the other path's segments through split, so this instance owns a separate list.
    */
   public MnemonicPath(MnemonicPathDef mnemonicPath) {
      if (mnemonicPath != null) {
         this.path = new LinkedList(Arrays.asList(mnemonicPath.split()));
      } else {
         this.path = new LinkedList();
      }

   }

   public MnemonicPath(List<String> path) {
      this.path = path;
   }

   public String getMnemonic() {
      // Returns the leaf segment, or "" when the path is empty.
      return this.getPath().isEmpty() ? "" : (String) this.getPath().get(this.getPath().size() - 1);
   }

   public String getRootMnemonic() {
      return this.getPath().isEmpty() ? "" : (String) this.getPath().get(0);
   }

   /**
    * Drops the leaf on a copy; an empty path returns this same instance.
    */
   public MnemonicPath getPathToMnemonic() {
      if (this.getPath().isEmpty()) {
         return this;
      } else {
         List<String> subPath = new LinkedList(this.getPath());
         subPath.remove(subPath.size() - 1);
         return new MnemonicPath(subPath);
      }
   }

   public MnemonicPath prepend(String root) {
      // A root that is blank after trimming is ignored, but a non-blank root is stored untrimmed.
      if (root != null && !"".equals(root.trim())) {
         List<String> prepend = new LinkedList(this.getPath());
         prepend.add(0, root);
         return new MnemonicPath(prepend);
      } else {
         return this;
      }
   }

   public MnemonicPath prepend(MnemonicPathDef parentPath) {
      if (parentPath == null) {
         return this;
      } else {
         // The parent's segments come first, followed by this path's segments.
         List<String> prepend = new LinkedList(Arrays.asList(parentPath.split()));
         prepend.addAll(this.getPath());
         return new MnemonicPath(prepend);
      }
   }

   public MnemonicPath append(String child) {
      if (child != null && !"".equals(child.trim())) {
         List<String> append = new LinkedList(this.getPath());
         append.add(child);
         return new MnemonicPath(append);
      } else {
         return this;
      }
   }

   public MnemonicPath append(MnemonicPathDef childPath) {
      if (childPath == null) {
         return this;
      } else {
         List<String> append = new LinkedList(this.getPath());
         append.addAll(Arrays.asList(childPath.split()));
         return new MnemonicPath(append);
      }
   }

   public List<String> getPath() {
      return this.path;
   }

   public java.lang.Long getNodeId() {
      return this.nodeId;
   }

   public void setNodeId(java.lang.Long nodeId) {
      this.nodeId = nodeId;
   }

   public java.lang.Long getPathId() {
      return this.pathId;
   }

   public void setPathId(java.lang.Long pathId) {
      this.pathId = pathId;
   }

   /**
    * Changes this instance in place; getConcretePaths only calls it on freshly parsed copies.
    */
   protected void replaceSegment(int index, String segment) {
      this.path.remove(index);
      this.path.add(index, segment);
      this.toString = null;
   }

   /**
    * Returns a new array, so callers can change it without touching the path.
    */
   public String[] split() {
      return (String[]) this.getPath().toArray(new String[this.getPath().size()]);
   }

   /**
    * Two paths are equal when their segment lists are equal element by element; only MnemonicPath
    * instances can match.
    */
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      } else if (!(o instanceof MnemonicPath)) {
         return false;
      } else {
         MnemonicPath other = (MnemonicPath)o;
         return this.getPath().equals(other.getPath());
      }
   }

   /**
    * Example: for path list hash h the result is 37 * 17 + h = 629 + h.
    */
   public int hashCode() {
      if (this.hashCode == 0) {
         int result = 17;
         int c = this.getPath().hashCode();
         result = 37 * result + c;
         this.hashCode = result;
      }

      return this.hashCode;
   }

   /**
    * An empty path prints as "/"; [a, b] prints as "/a/b", which parse turns back into [a, b].
    */
   public String toString() {
      if (this.toString == null) {
         if (this.getPath().isEmpty()) {
            this.toString = "/";
         } else {
            StringBuilder b = new StringBuilder();

            for (String mnemonic : this.getPath()) {
               b.append("/").append(mnemonic);
            }

            this.toString = b.toString();
         }
      }

      return this.toString;
   }

   /**
    * Runs cartridge-scoped analysis against the enclosing path. pathStack holds the segments with
    * the root on top, so pops go from root to leaf. isAbstractPath and equalOrSubsetOf pop it
    * empty, so each Analyzer answers only one of those queries.
    */
   protected class Analyzer {
      private Stack<String> pathStack;
      private long solutionCartridgeId;
      private MasterOrderTemplateNode motNode;

      protected Analyzer() {
         this.setPathStack();
      }

      /**
       * The order matters: the cartridge id must be set before the template node lookup that uses
       * it.
       */
      protected Analyzer(long solutionCartridgeId) {
         this.setPathStack();
         this.setSolutionCartridgeId(solutionCartridgeId);
         this.setMasterOrderTemplateNode();
      }

      /**
       * Paths that are not complex-type paths are never abstract. Otherwise segments are checked
       * from the root down: segments whose type name ends in omsAny are skipped, and the first
       * resolved type marked abstract gives true. A type that cannot be resolved makes
       * Validate.notNull throw NullPointerException, and finally still exits any context entered.
       */
      public boolean isAbstractPath() {
         if (!this.isCDTPath()) {
            return false;
         } else {
            SolutionContext ctx = null;

            try {
               while(!this.pathStack.isEmpty()) {
                  String segment = (String)this.pathStack.pop();
                  NamespaceHelper nameHelper = new NamespaceHelper(segment);
                  if (!nameHelper.getComplexTypeName().endsWith("omsAny")) {
                     // Entered at the first typed segment only, so the one exit in finally
                     // matches it.
                     if (ctx == null) ctx = SolutionContext.enterSolutionContext(java.lang.Long.valueOf(this.solutionCartridgeId));
                     ComplexTypeManager cdtMgr = this.getComplexTypeManager();
                     ComplexType complexType = (ComplexType)cdtMgr.getEntity(nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
                     Validate.notNull(complexType, String.format("Complex Type entity not found for: %s[@type='{%s}%s']", nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace()), new Object[0]);
                     if (complexType.getAbstract()) {
                        return true;
                     }
                  }
               }

               return false;
            } finally {
               if (ctx != null) {
                  SolutionContext.exitSolutionContext(ctx);
               }

            }
         }
      }

      public boolean equalOrSubsetOf(MnemonicPathDef targetPath) {
         // Throws ClassCastException when the target is not a MnemonicPath.
         MnemonicPath target = (MnemonicPath)targetPath;
         if (!this.isSourceAndTargetCDTPath(target)) {
            // If either side is not a complex-type path, the result falls back to plain segment
            // equality.
            return MnemonicPath.this.equals(target);
         } else {
            SolutionContext ctx = null;

            boolean result;
            try {
               Stack<String> targetPathStack = new Stack();
               targetPathStack.addAll(target.path);
               Collections.reverse(targetPathStack);
               // Paths of different lengths never match, so no type lookups are made for them.
               if (targetPathStack.size() == this.pathStack.size()) {
                  while(true) {
                     if (!this.pathStack.isEmpty()) {
                        String segment = (String)this.pathStack.pop();
                        String tergetSegment = (String)targetPathStack.pop();
                        NamespaceHelper nameHelper = new NamespaceHelper(segment);
                        NamespaceHelper targetNameHelper = new NamespaceHelper(tergetSegment);
                        if (nameHelper.getMnemonic().equals(targetNameHelper.getMnemonic())) {
                           // An omsAny type on either side matches any type for that segment.
                           if (nameHelper.getComplexTypeName().endsWith("omsAny") || targetNameHelper.getComplexTypeName().endsWith("omsAny")) {
                              continue;
                           }

                           if (ctx == null) ctx = SolutionContext.enterSolutionContext(java.lang.Long.valueOf(this.solutionCartridgeId));
                           ComplexTypeManager cdtMgr = this.getComplexTypeManager();
                           ComplexType complexType = (ComplexType)cdtMgr.getEntity(nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
                           Validate.notNull(complexType, String.format("Complex Type entity not found for: %s[@type='{%s}%s']", nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace()), new Object[0]);
                           ComplexType targetComplexType = (ComplexType)cdtMgr.getEntity(targetNameHelper.getComplexTypeName(), targetNameHelper.getComplexTypeNamespace());
                           Validate.notNull(targetComplexType, String.format("Target Complex Type entity not found for: %s[@type='{%s}%s']", targetNameHelper.getMnemonic(), targetNameHelper.getComplexTypeName(), targetNameHelper.getComplexTypeNamespace()), new Object[0]);
                           List<ComplexType> targetExtendedTypes = this.getComplexTypeManager().getConcreteTypes(targetComplexType);
                           // A segment matches when its type equals the target's type or is one of
                           // the target type's concrete types. Example: target typed abstract T
                           // with concrete types A and B, source typed A: the segment passes.
                           if (targetExtendedTypes.contains(complexType) || targetComplexType.equals(complexType)) {
                              continue;
                           }

                           result = false;
                        } else {
                           result = false;
                        }
                     } else {
                        result = true;
                     }
                     break;
                  }
               } else {
                  return false;
               }
            } finally {
               if (ctx != null) {
                  SolutionContext.exitSolutionContext(ctx);
               }

            }

            return result;
         }
      }

      /**
       * Builds every combination of concrete types across the typed segments. Example: segment 0
       * has types [A, B] and segment 2 has [C, D]. Segment 0 produces p0(A) and p1(B). At segment
       * 2, p0 takes C and its copy p2 takes D, then p1 takes C and its copy p3 takes D, giving
       * four paths. If every segment is omsAny the list comes back empty.
       */
      public List<MnemonicPathDef> getConcretePaths() {
         List<MnemonicPathDef> concretePaths = new ArrayList();
         if (!this.isCDTPath()) {
            concretePaths.add(MnemonicPath.this);
            return concretePaths;
         } else {
            SolutionContext ctx = null;
            Stack<String> path = new Stack();
            // Works on a copy so the analyzer's own stack is not consumed.
            path.addAll(this.pathStack);
            // Starts at -1 so the first pop gives index 0, matching the segment's position from
            // the root in path.
            int index = -1;

            try {
               while(!path.isEmpty()) {
                  ++index;
                  String segment = (String)path.pop();
                  NamespaceHelper nameHelper = new NamespaceHelper(segment);
                  String mnemonic = nameHelper.getMnemonic();
                  if (!nameHelper.getComplexTypeName().endsWith("omsAny")) {
                     if (ctx == null) ctx = SolutionContext.enterSolutionContext(java.lang.Long.valueOf(this.solutionCartridgeId));
                     ComplexTypeManager cdtMgr = this.getComplexTypeManager();
                     ComplexType complexType = (ComplexType)cdtMgr.getEntity(nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
                     Validate.notNull(complexType, String.format("Complex Type entity not found for: %s[@type='{%s}%s']", mnemonic, nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace()), new Object[0]);
                     List<ComplexType> concreteTypes = this.getComplexTypeManager().getConcreteTypes(complexType);
                     Map<Integer, ComplexType> pathTypeMap = new HashMap();
                     int initialSize;
                     int k;
                     int j;
                     if (concretePaths.size() == 0) {
                        for(k = 0; k < concreteTypes.size(); ++k) {
                           // Each copy is made by reparsing toString, so it gets its own segment
                           // list that replaceSegment can change independently.
                           concretePaths.add(MnemonicPath.buildFromString(MnemonicPath.this.toString()));
                           pathTypeMap.put(concretePaths.size() - 1, concreteTypes.get(k));
                        }
                     } else {
                        initialSize = concretePaths.size();

                        for(j = 0; j < initialSize; ++j) {
                           for(k = 0; k < concreteTypes.size(); ++k) {
                              // The first concrete type reuses path j itself; each further type
                              // gets a copy of path j as it stands after earlier segments were
                              // replaced.
                              if (k == 0) {
                                 pathTypeMap.put(j, concreteTypes.get(k));
                              } else {
                                 concretePaths.add(MnemonicPath.buildFromString(concretePaths.get(j).toString()));
                                 pathTypeMap.put(concretePaths.size() - 1, concreteTypes.get(k));
                              }
                           }
                        }
                     }

                     String concreteSegment;
                     // A segment with no concrete types leaves the earlier paths as they are,
                     // as a first typed segment without any does.
                     for(k = 0; !concreteTypes.isEmpty() && k < concretePaths.size(); ++k) {
                        ComplexType concreteType = (ComplexType)pathTypeMap.get(k);
                        MnemonicPath concretePath = (MnemonicPath)concretePaths.get(k);
                        // The replaced segment keeps the mnemonic and records the concrete type as
                        // "mnemonic[@type='{namespace}name']".
                        concreteSegment = String.format("%s[@type='{%s}%s']", mnemonic, concreteType.getNamespace(), concreteType.getName());
                        concretePath.replaceSegment(index, concreteSegment);
                     }
                  }
               }
            } finally {
               if (ctx != null) {
                  SolutionContext.exitSolutionContext(ctx);
               }

            }

            return concretePaths;
         }
      }

      protected void setSolutionCartridgeId(long solutionCartridgeId) {
         this.solutionCartridgeId = solutionCartridgeId;
      }

      protected void setMasterOrderTemplateNode() {
         this.motNode = MasterOrderTemplate.getInstance().findMasterOrderTemplateNode(MnemonicPath.this, this.solutionCartridgeId);
      }

      /**
       * Fills the stack only once; the reverse puts the root on top.
       */
      protected void setPathStack() {
         if (this.pathStack == null) {
            this.pathStack = new Stack();
            this.pathStack.addAll(MnemonicPath.this.path);
            Collections.reverse(this.pathStack);
         }

      }

      protected boolean isSourceAndTargetCDTPath(MnemonicPathDef target) {
         // The target's template node is looked up with the same cartridge id as the source.
         return this.isCDTPath() && this.isCDTPath(MasterOrderTemplate.getInstance().findMasterOrderTemplateNode((MnemonicPath)target, this.solutionCartridgeId));
      }

      protected ComplexTypeManager getComplexTypeManager() {
         return ComplexTypeResolver.getInstance().getComplexTypeManager();
      }

      /**
       * Relies on motNode, which only the cartridge-id constructor sets.
       */
      protected boolean isCDTPath() {
         return this.motNode.isComplexTypeChildElement() || this.motNode.isType(14);
      }

      private boolean isCDTPath(MasterOrderTemplateNode motNode) {
         return motNode.isComplexTypeChildElement() || motNode.isType(14);
      }
   }
}
