/*
 * An empty test class in the layer package that holds no tests.
 */
package com.valdelia.android.test.layer;

public class LayerUtilTest  {

}
