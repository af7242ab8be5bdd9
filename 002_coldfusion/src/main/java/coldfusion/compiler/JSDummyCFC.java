/*
 * Component stub whose getMetadata and runPage both do nothing and return null.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFComponent;

public class JSDummyCFC extends CFComponent {

	@Override
	public Object getMetadata() {
		return null;
	}

	@Override
	public Object runPage() {
		return null;
	}

}
