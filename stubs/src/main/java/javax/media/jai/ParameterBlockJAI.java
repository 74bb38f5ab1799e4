/*
 * Stand-in for Java Advanced Imaging, whose jar is not served: present only because jt-utils'
 * ROIGeometry links against it.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

public class ParameterBlockJAI extends ParameterBlock
{
	/**
	 * The operation name is ignored here; JAI looks up its descriptor and fills default
	 * parameters.
	 */
	public ParameterBlockJAI(String operation)
	{
	}
}
