/*
 * Registers the provisioning module with React Native: getModule builds a fresh module only for
 * its own name and returns null for any other, and the info provider lists that single module.
 */
package ir.lantano.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class LantanoBleProvisioningPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == LantanoBleProvisioningModule.NAME) LantanoBleProvisioningModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        val moduleClass = LantanoBleProvisioningModule::class.java
        // Keyed by the same NAME that getModule matches and getName returns, so lookup and
        // metadata agree.
        mapOf(
            LantanoBleProvisioningModule.NAME to ReactModuleInfo(
                LantanoBleProvisioningModule.NAME,
                moduleClass.name,
                false,
                false,
                false,
                false,
            ),
        )
    }
}
