/*
 * Exposes remote configuration through a process-wide singleton. Typed reads go to the currently
 * selected RemoteSource constant, which forwards them to its backing ConfigBase. Each constant
 * starts with a SourcedConfig fallback and switches to a ConfigImpl once Initializer builds one
 * for every constant. Reads made before init are answered by the fallback, and listeners for
 * loaded parameters are kept per constant.
 */
package com.ixtafen.config

import android.app.Application
import android.content.pm.PackageManager
import com.ixtafen.config.core.ConfigBase
import com.ixtafen.config.core.SourcedConfig
import com.ixtafen.config.impl.ConfigImpl
import com.ixtafen.config.listener.ParamsListener
import com.ixtafen.config.listener.ReadyListener
import com.ixtafen.config.listener.ValueListener
import com.ixtafen.config.debug.ConfigDebugger
import com.ixtafen.config.debug.ParamDesc
import com.ixtafen.config.callback.CallbackList
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.util.AppEnv
import com.ixtafen.config.util.LibVersionStore
import com.ixtafen.config.util.SdkSettings
import java.io.IOException

/**
 * 此类相当于一个SDK
 */
object EwConfigSDK {
    private val firebaseSource = RemoteSource.FIREBASE
    private val umengSource = RemoteSource.UMENG
    private val yifanSource = RemoteSource.YIFAN
    /**
     * Seeded from SdkSettings when the object is first loaded, so any source already recorded
     * there becomes the default for reads.
     */
    private var remoteSource = SdkSettings.getRemoteSource()
    private var configStore: ValueListener? = null
    private var configListener: ParamsListener? = null


    @Suppress("SameParameterValue")
    @JvmStatic
    fun addParam(key: String, name: String, desc: String? = null) {
        // Registers a readable name for the key in the debugger's description map; a later call
        // with the same key overwrites the earlier entry.
        val debugger = ConfigDebugger.instance
        debugger.paramDescs[key] = ParamDesc(key, name, desc)
    }

    @JvmStatic
    fun getParam(key: String): ConfigValue {
        // Every typed getter here goes through the selected constant, so changing the source
        // redirects every later read.
        return remoteSource.get(key)
    }

    @JvmStatic
    fun getBooleanParam(key: String, default: Boolean): Boolean {
        return remoteSource.getBooleanValue(key, default)
    }

    @JvmStatic
    fun getFirebaseSource(): RemoteSource {
        return firebaseSource
    }

    @JvmStatic
    fun getIntParam(key: String, default: Int): Int {
        return remoteSource.getIntValue(key, default)
    }

    @JvmStatic
    internal fun getConfigStore(): ValueListener? {
        return configStore
    }

    @JvmStatic
    internal fun getConfigListener(): ParamsListener? {
        return configListener
    }

    @JvmStatic
    fun getUmengSource(): RemoteSource {
        return umengSource
    }

    /**
     * 初始化远程配置
     *
     * @param application Application
     * @param remoteSource RemoteSource
     * @throws PackageManager.NameNotFoundException NameNotFoundException
     * @throws IOException IOException
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    @JvmStatic
    fun init(application: Application, remoteSource: RemoteSource) {
        Initializer(application).withRemoteSource(remoteSource).start()
    }

    fun setRemoteSource(value: RemoteSource) {
        // Records the choice in SdkSettings before switching the field, and that stored value is
        // what seeds remoteSource when this object next loads.
        SdkSettings.setRemoteSource(value)
        this.remoteSource = value
    }


    enum class RemoteSource(val source: Int) {
        FIREBASE(1), UMENG(2), YIFAN(3);

        /**
         * Each constant keeps its own listener list, and this same list object is handed to
         * ConfigImpl when it is created.
         */
        private val paramLoadedListeners = CallbackList<ReadyListener>()
        private val defaultImp = SourcedConfig(source)
        private var imp: ConfigBase? = null



        @Suppress("unused")
        fun addOnParamsLoadedListener(listener: ReadyListener) {
            paramLoadedListeners.add(listener)
        }

        // only call once~~
        fun createImpInstance(application: Application) {
            // Calling this again builds a fresh ConfigImpl and replaces the previous one, while
            // defaultImp is left untouched.
            imp = ConfigImpl(application, this, paramLoadedListeners)
        }



        operator fun get(key: String): ConfigValue {
            return proxy.load(key, "")
        }

        /**
         * @return <code>true</code> 支持， <code>false</code>  不支持
         */
        fun isSupport(): Boolean = proxy.source == source



        fun getStringValue(key: String, default: String = ""): String =
            proxy.getString(key, default)

        fun getIntValue(key: String, default: Int = 0): Int = proxy.getInt(key, default)

        fun getFloatValue(key: String, default: Float = 0f): Float = proxy.getFloat(key, default)

        fun getDoubleValue(key: String, default: Double = 0.0): Double =
            proxy.getDouble(key, default)

        fun getLongValue(key: String, default: Long = 0): Long = proxy.getLong(key, default)

        fun getBooleanValue(key: String, default: Boolean = false): Boolean =
            proxy.getBoolean(key, default)

        fun getOnlineParam(key: String): String? {
            val v: ConfigValue = get(key)
            // Only values marked REMOTE count as online, so LOCAL, STATIC and every FORCE_ source
            // give null.
            return if (v.getSource() == ValueSource.REMOTE) v.getString() else null
        }

        fun set(key: String, value: String) {
            proxy.onValueSet(key, value)
        }


        fun loadState(): Int {
            return proxy.providerVersion
        }

        fun removeOnParamsLoadedListener(listener: ReadyListener) {
            paramLoadedListeners.remove(listener)
        }

        /**
         * Falls back to the SourcedConfig built for this constant until createImpInstance has run.
         */
        internal val proxy: ConfigBase
            get() = imp ?: defaultImp
    }

    enum class ValueSource(val value: Int) {

        //无效，使用的code值
        STATIC(0),

        //原始的默认值
        LOCAL(1),

        //由远程配置更新
        REMOTE(2),

        FORCE_APP(3),

        FORCE_REMOTE(4),

        FORCE_ADB(5),

        FORCE_DEBUG(6),
    }



    class Initializer @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    constructor(application: Application) {

        /**
         * AppEnv and LibVersionStore are set up before any ConfigImpl is created, and saveVersions
         * runs only after every source has its implementation.
         */
        init {
            AppEnv.init(application)
            LibVersionStore.init(application)
            for (item in RemoteSource.values()) {
                item.createImpInstance(application)
            }
            LibVersionStore.saveVersions(application)
            val debugger = ConfigDebugger.instance
        }

        /**
         * Returns this so that init can chain source selection and start in one expression.
         */
        fun withRemoteSource(remoteSource: RemoteSource): Initializer {
            setRemoteSource(remoteSource)
            return this
        }

        fun start() {

        }
    }
}
