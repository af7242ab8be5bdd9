/*
 * Rewrites a cfscript assignment whose right side is a struct or array literal into a compound
 * statement. One inserted child assigns a new StructNew or ArrayNew result to the left side, and
 * one child per initializer entry assigns each value to a key or index of it.
 * pretransformInitializer dispatches on the RVAL node type, and isInitNodeReqd reports whether
 * that rewrite applies. Afterwards the original node has statement type 11, holds the generated
 * children, and has its LVAL and RVAL cleared, so callers must not read those attributes from it
 * again.
 */
package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ImplicitInitializerTransformer {

	/**
	 * The left side decides the path. A literal with tokens that cannot be evaluated to a constant
	 * string is a dynamic name and goes to the literal overload. A literal that does evaluate to a
	 * constant string is rejected, and so is anything that is not a VariableReference.
	 */
	static Node pretransformStructInitialzer(ASTcfscriptStatement cfscriptNode) {
		ASTStructInitializer initializerNode = (ASTStructInitializer)cfscriptNode.getNamedAttribute("RVAL");
		Node lval = cfscriptNode.getNamedAttribute("LVAL");
		VariableReference lvalVariableRef = null;

		if (lval instanceof ASTliteral && ((ASTliteral)lval).tokens != null) {
			String litConst = null;
			try {
				// A failed evaluation is treated like a null result, meaning the name is dynamic.
				litConst = EvaluateEngine._String((ExprNode)lval);
			} catch (Exception e) {
				litConst = null;
			}
			if (litConst == null) {
				return pretransformStructInitialzer((ASTliteral) lval, cfscriptNode);
			}
			else {
				throw new ImplicitArrayStructConstantVarException(lval.getLine());
			}
		}
		else if (lval instanceof VariableReference) {
			lvalVariableRef = (VariableReference) lval;
		}
		else {
			throw new ImplicitArrayStructDynamicVarException(lval.getLine());
		}
		
		int childrenLen = initializerNode.getInitializers().size();
		// Slot 0 holds the StructNew assignment, so an initializer with 3 entries gives 4
		// children.
		ASTcfscriptStatement[] children = new ASTcfscriptStatement[childrenLen + 1];

		ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);
		statement.insertedNode = true;
		statement.setNamedAttribute("LVAL", lvalVariableRef);
		Node[] args = null;
		// Both flags give "ordered-casesensitive", a single flag gives just its own word, and
		// neither flag gives StructNew with no arguments.
		if (initializerNode.isOrderedStruct() && initializerNode.isCaseSensitiveStruct()){
			args = new Node[] { new ASTliteral("ordered-casesensitive")};
		} 
		else if (initializerNode.isOrderedStruct()) {
			args = new Node[] { new ASTliteral("ordered") };
		}
		else if (initializerNode.isCaseSensitiveStruct()) { 
			args = new Node[] { new ASTliteral("casesensitive") };
		}
		else {
			args = new Node[] {};
		}
		statement.setNamedAttribute("RVAL", new ASTruntimeCall(cfscriptNode, "StructNew", args));
		statement.jjtSetParent(cfscriptNode);
		children[0] = statement;

		int i = 0;
		Iterator iter = initializerNode.getInitializers().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			Object key = entry.getKey();
			Node value = (Node) entry.getValue();

			statement = new ASTcfscriptStatement(3, 3);
			statement.insertedNode = true;
			// A Token key is a plain name and becomes a dotted reference under the left side. Any
			// other key is an expression used as a bracket index.
			if (key instanceof Token) {
				statement.setNamedAttribute("LVAL", VariableReference.createSimpleReference((Token)key, lvalVariableRef, lval.parser));
			} 
			else if (lvalVariableRef instanceof ASTarrayReference) {
				statement.setNamedAttribute("LVAL", VariableReference.createArrayReference((ExprNode)key, lvalVariableRef, lvalVariableRef.parser));
			} 
			else {
				// Built from the left side's start token with no parent reference passed. The
				// implicit-variable flag is copied to the new stem so a newly introduced name
				// keeps the same scoping.
				ASTarrayReference arrayRef = VariableReference.createArrayReference(lvalVariableRef.getStartToken(), (ExprNode)key, null, lval.parser);
				if( 	arrayRef != null &&
						arrayRef.getStem() instanceof ASTsimpleVariableReference &&
						lvalVariableRef instanceof ASTsimpleVariableReference &&
						((ASTsimpleVariableReference)lvalVariableRef ).isImplicitVariable() ){
					// assignment is inside struct literal, so if a new variable is  getting introduced in the left side,
					// we should write it to the default scope
					// so mark the the node as newly introduced 
					((ASTsimpleVariableReference)arrayRef.getStem()).setImplicitVariable(true);
				}
				statement.setNamedAttribute("LVAL", arrayRef);
			}
			statement.setNamedAttribute("RVAL", value);
			statement.jjtSetParent(cfscriptNode);
			// The pre-increment keeps index 0 for the StructNew statement, so entries fill 1 to n
			// in map iteration order.
			children[++i] = statement;
		}
		
		// A static declaration is applied to every generated child, including the StructNew one.
		if (cfscriptNode.isStatic()) {
			for (ASTcfscriptStatement child: children) {
				child.markStatic();
			}
		}
		cfscriptNode.children = children;
		// Only the generated children now refer to the left side and the literal.
		cfscriptNode.setNamedAttribute("LVAL", null);
		cfscriptNode.setNamedAttribute("RVAL", null);
		cfscriptNode.stmtType = 11;
		return cfscriptNode;
	}
	
	/**
	 * Handles a dynamically named left side. Each entry's target is a new literal that copies the
	 * left side's tokens and appends the key to them.
	 */
	static Node pretransformStructInitialzer(ASTliteral lval, ASTcfscriptStatement cfscriptNode) {
		ASTStructInitializer initializerNode = (ASTStructInitializer)cfscriptNode.getNamedAttribute("RVAL");
		int childrenLen = initializerNode.getInitializers().size();
		ASTcfscriptStatement[] children = new ASTcfscriptStatement[childrenLen + 1];

		ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);
		statement.setNamedAttribute("LVAL", lval);
		
		Node[] args = null;
		// Ordered takes precedence, so when both flags are set only "ordered" is passed.
		if (initializerNode.isOrderedStruct()) {
			args = new Node[] { new ASTliteral("ordered") };
		}
		else if (initializerNode.isCaseSensitiveStruct()) { 
			args = new Node[] { new ASTliteral("casesensitive") };
		}
		else {
			args = new Node[] {};
		}
		
		statement.setNamedAttribute("RVAL", new ASTruntimeCall(cfscriptNode, "StructNew", args));
		statement.jjtSetParent(cfscriptNode);
		children[0] = statement;

		int i = 0;
		Iterator iter = initializerNode.getInitializers().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			Object key = entry.getKey();
			Node value = (Node) entry.getValue();

			statement = new ASTcfscriptStatement(3, 3);
			ASTliteral lit = new ASTliteral(27);
			// The token vector is copied so that appending the key leaves lval's own tokens
			// unchanged. The children list, however, is shared rather than copied.
			lit.tokens = new Vector(lval.tokens);
			lit.parser = lval.parser;
			lit.children = lval.children;
			if (key instanceof Token) {
				// A key token with image "name" appends ".name". An expression key appends "."
				// followed by the key node itself.
				lit.tokens.add("." + ((Token)key).image);
			} 
			else {
				lit.tokens.add(".");
				lit.tokens.add(key);
			}
			statement.setNamedAttribute("LVAL", lit);
			statement.setNamedAttribute("RVAL", value);
			statement.jjtSetParent(cfscriptNode);
			children[++i] = statement;
		}
		cfscriptNode.children = children;
		cfscriptNode.setNamedAttribute("LVAL", null);
		cfscriptNode.setNamedAttribute("RVAL", null);
		cfscriptNode.stmtType = 11;
		return cfscriptNode;
	}
	
	/**
	 * Thrown when the left side is not a variable reference. The line field holds the left side's
	 * source line.
	 */
	public static class ImplicitArrayStructDynamicVarException extends ApplicationException {

		public int line;
		public ImplicitArrayStructDynamicVarException(int line) {
			this.line = line;
		}
	}
	/**
	 * Thrown when a literal left side evaluates to a constant string.
	 */
	public static class ImplicitArrayStructConstantVarException extends ApplicationException {

		public int line;
		public ImplicitArrayStructConstantVarException(int line) {
			this.line = line;
		}
	}
	/**
	 * Only a VariableReference left side is accepted. The array is created through ArrayNew with
	 * "1", and if the literal has a type declaration, the call's arguments are marked typed with
	 * that type. Each element is then assigned to lval[1], lval[2] and so on, in order.
	 */
	@SuppressWarnings("unchecked")
	static Node pretransformArrayInitialzer(ASTcfscriptStatement cfscriptNode){
		ASTArrayInitializer rvalInitializerNode = (ASTArrayInitializer) cfscriptNode.getNamedAttribute("RVAL");
		Node lval = cfscriptNode.getNamedAttribute("LVAL");
		VariableReference lvalVariableRef = null;
		ASTcfscriptStatement[] children = null;

		int numChildren = rvalInitializerNode.getInitializers().size();
		ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);

		if (lval instanceof VariableReference) {
			lvalVariableRef = (VariableReference) lval;
		}
		else {
			throw new ImplicitArrayStructDynamicVarException(lval.getLine());
		}
		children = new ASTcfscriptStatement[numChildren + 1];

		statement.insertedNode = true;
		statement.setNamedAttribute("LVAL", lvalVariableRef);
		ASTruntimeCall runtimeCall = new ASTruntimeCall(cfscriptNode, "ArrayNew", new Node[] { new ASTliteral("1") });
		ASTfuncparams funcArgs = runtimeCall.getArguments();
		if(rvalInitializerNode != null && rvalInitializerNode.getTypeDeclaration() != null && funcArgs != null){
			funcArgs.setIsTyped(true);
			funcArgs.setTypeDeclaration(rvalInitializerNode.getTypeDeclaration());			
		}
		statement.setNamedAttribute("RVAL", runtimeCall);
		statement.jjtSetParent(cfscriptNode);
		children[0] = statement;

		int i = 0;
		boolean spreadOperation = false;
		for (Object obj : rvalInitializerNode.getInitializers()) {
			Node value = (Node) obj;
			statement = new ASTcfscriptStatement(3, 3);
			statement.insertedNode = true;

			// Indices are 1-based, so the i-th element goes both to index i and to children slot
			// i.
			ASTarrayReference arrayRef = new ASTarrayReference(lvalVariableRef, new ASTliteral(Integer.valueOf(++i), statement), lval.parser);
			if(spreadOperation) {
				arrayRef.setAfterSpread(true);
				}
			statement.setNamedAttribute("LVAL", arrayRef);
			statement.setNamedAttribute("RVAL", value);
			statement.jjtSetParent(cfscriptNode);
			children[i] = statement;
			// The flag is set after the current element is processed. For [a, ...b, c], only c's
			// reference is marked afterSpread.
			if(value instanceof ExprNode && ((ExprNode) value).isSpreadOperationType()){
				spreadOperation = true;
			}
		}
		cfscriptNode.stmtType = 11;
		if (cfscriptNode.isStatic()) {
			for (ASTcfscriptStatement child: children) {
				child.markStatic();
			}
		}		
		cfscriptNode.children = children;
		cfscriptNode.setNamedAttribute("LVAL", null);
		cfscriptNode.setNamedAttribute("RVAL", null);
		return cfscriptNode;
	}
	
	static Node pretransformInitializer(ASTcfscriptStatement cfscriptstmtNode){
		// Returns null for statements that have a client script parent, and for statements whose
		// RVAL is neither initializer kind.
		if (cfscriptstmtNode.getClientScriptParent() != null) return null; 
		if(cfscriptstmtNode.getNamedAttribute("RVAL") instanceof ASTStructInitializer ){
			return pretransformStructInitialzer(cfscriptstmtNode);			
		}else if(cfscriptstmtNode.getNamedAttribute("RVAL") instanceof ASTArrayInitializer){
			return pretransformArrayInitialzer(cfscriptstmtNode);
		}
		return null;
	}
	/**
	 * Uses the same type test as the dispatch, but without the client script check.
	 */
	static boolean isInitNodeReqd(ASTcfscriptStatement cfscriptstmtNode){ 
		Node rvalNode  = cfscriptstmtNode.getNamedAttribute("RVAL");
		return (rvalNode instanceof ASTStructInitializer || rvalNode instanceof ASTArrayInitializer);
	}
}
