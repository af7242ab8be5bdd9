/*
 * Lets an ORO regex replacement call a user-defined function for each match. appendSubstitution
 * builds a struct describing the match and invokes the UDF on the current page. The UDF receives
 * that struct, the match start offset, the whole input string and the substitution count. Its
 * result is cast to a string and appended to the output buffer.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.regex.oro.MatchCancellation;
import coldfusion.regex.oro.MatchResult;
import coldfusion.regex.oro.Pattern;
import coldfusion.regex.oro.PatternMatcher;
import coldfusion.regex.oro.PatternMatcherInput;
import coldfusion.regex.oro.Substitution;
import coldfusion.util.RuntimeWrapper;

/**
 * A substitution that invokes a UDFMethod to compute a substitution
 * This implements the standard Substitution interface so that it 
 * can be used with any Pattern/Substitution matcher in ORO
 */
public class UDFMethodSubstitution implements Substitution
{

	/**
	 * Called once for every match the matcher substitutes.
	 */
	private UDFMethod substitutionMethod;

	public UDFMethodSubstitution(UDFMethod substitutionMethod)
	{
		this.substitutionMethod = substitutionMethod;
	}

	public void appendSubstitution(StringBuffer appendBuffer,
			MatchResult matchResult, int substitutionCount,
			PatternMatcherInput originalInput, PatternMatcher matcher,
			Pattern pattern)
	{
		// The page comes from the current thread's FusionContext, so this must run on the
		// request's thread.
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage=(CFPage) fusionContext.pageContext.getPage();
		String replace=null;
		// Match cancellation is suspended while the UDF runs; try-with-resources closes the
		// suspension when the block exits, including on exception.
		try(MatchCancellation.Suspension suspended=MatchCancellation.suspendCurrent()){
			Struct match=StringFunc.parseREFindResult(matchResult, true);
			// The "matches" key holds the full text of the current match.
			match.put("matches", matchResult.toString());
			replace=Cast._String(CFPage._invokeUDF(substitutionMethod, substitutionMethod.getName(), cfpage, new Object[] { match, matchResult.beginOffset(0), (String) originalInput.getInput(), substitutionCount }));
				
			appendBuffer.append(replace);

		} catch(Throwable e){
			// Any Throwable, checked ones included, is wrapped so it can leave a method that
			// declares no exceptions.
			throw new RuntimeWrapper(e);
		}
		
	}

}
