package com.ralvatra.optical.testtool.sensortest.testcases;

import android.view.View;

import com.ralvatra.optical.testtool.sensortest.ITestController;

/**
 * A UI test case for sensor tests that require a view.
 */
public abstract class AUITestCase extends ATestCase {

  /**
   * Name and id identify the test case to the controller.
   */
  public AUITestCase(String name, String id, ITestController controller) {
    super(name, id, controller);
  }

  /**
   * UI test cases need no preparation before being shown; subclasses may override.
   */
  @Override
  public void onTestWillDisplay() {
    // do nothing.
  }

  /**
   * Gets the view used with the ATestCase.
   *
   * return the test case's view.
   */
  public abstract View getView();
}
