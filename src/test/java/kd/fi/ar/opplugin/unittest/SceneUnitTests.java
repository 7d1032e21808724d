package kd.fi.ar.opplugin.unittest;

import kd.fi.ar.opplugin.unittest.scene.init.AR006_001_InitSaveAndClosePeriodUnitTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the scene test plug-ins of src/main/java (which surefire does not scan) under JUnit.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({AR006_001_InitSaveAndClosePeriodUnitTest.class})
public class SceneUnitTests {
}
