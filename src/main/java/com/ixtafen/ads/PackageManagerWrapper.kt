/*
 * Adapts an existing PackageManager into a base type that can be extended: each override hands its
 * arguments unchanged to the wrapped instance and returns that instance's result. A call goes from
 * the caller to the override, then to the delegate and back, with no caching, filtering or
 * reordering in between. A subclass changes one query by overriding it and reaching the forwarded
 * version through super. Members marked RequiresApi expect the caller to check the platform level
 * first.
 */
package com.ixtafen.ads

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.FeatureInfo
import android.content.pm.InstrumentationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.SharedLibraryInfo
import android.content.pm.VersionedPackage
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.UserHandle
import androidx.annotation.RequiresApi

/**
 * PackageManager that forwards every call to the wrapped [PackageManager].
 */
@Suppress("DEPRECATION")
abstract class PackageManagerWrapper(packageManager: PackageManager): PackageManager() {
    /**
     * Every override below only forwards to this instance, and the wrapper keeps no other state.
     * Because it is private, a subclass that overrides a member can reach the original behavior
     * only through super. The class stays abstract: the hidden abstract members of PackageManager
     * are not forwarded here. Non-abstract members of the base class that are not
     * overridden here run the base class body instead of being forwarded.
     */
    private val delegate: PackageManager = packageManager

    /**
     * The return type is inferred from the delegate call, so for a void Java method it is Unit,
     * and a subclass override must keep that type.
     */
    override fun addPackageToPreferred(packageName: String) = delegate.addPackageToPreferred(packageName)

    /**
     * Any exception the delegate throws propagates unchanged, because nothing in this class
     * catches it and Kotlin has no checked exceptions.
     */
    override fun addPermission(info: PermissionInfo) = delegate.addPermission(info)

    /**
     * The wrapper forwards this the same way as addPermission, so any asynchrony comes from the
     * wrapped instance, not from here.
     */
    override fun addPermissionAsync(info: PermissionInfo) = delegate.addPermissionAsync(info)

    /**
     * set is nullable and is passed on as is. filter and activity are non-null Kotlin parameters,
     * so a Java caller passing null fails at Kotlin's parameter check before the delegate is
     * reached.
     */
    override fun addPreferredActivity(
        filter: IntentFilter,
        match: Int,
        set: Array<out ComponentName>?,
        activity: ComponentName
    ) = delegate.addPreferredActivity(filter, match, set, activity)

    /**
     * RequiresApi only informs lint and adds no runtime guard, so callers must gate this on
     * Build.VERSION.SDK_INT >= O themselves; the same holds for every annotated member below.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun canRequestPackageInstalls() = delegate.canRequestPackageInstalls()

    /**
     * The declared non-null Array type makes Kotlin check the delegate's platform-typed result, so
     * a null from the delegate throws here instead of reaching the caller. The same check applies
     * to every override below with an explicit non-null return type.
     */
    override fun canonicalToCurrentPackageNames(packageNames: Array<String>): Array<String> = delegate.canonicalToCurrentPackageNames(packageNames)

    /**
     * Each call reaches the delegate; the grant result, for example PERMISSION_GRANTED or
     * PERMISSION_DENIED, is returned as is, with nothing cached between calls.
     */
    override fun checkPermission(permName: String, packageName: String) = delegate.checkPermission(permName, packageName)

    /**
     * Kotlin chooses the overload by argument types, so two Ints reach the delegate's uid version
     * and two Strings reach the package-name version below.
     */
    override fun checkSignatures(uid1: Int, uid2: Int) = delegate.checkSignatures(uid1, uid2)

    override fun checkSignatures(packageName1: String, packageName2: String) = delegate.checkSignatures(packageName1, packageName2)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun clearInstantAppCookie() = delegate.clearInstantAppCookie()

    override fun clearPackagePreferredActivities(packageName: String) = delegate.clearPackagePreferredActivities(packageName)

    override fun currentToCanonicalPackageNames(packageNames: Array<String>): Array<String> = delegate.currentToCanonicalPackageNames(packageNames)

    override fun extendVerificationTimeout(id: Int, verificationCodeAtTimeout: Int, millisecondsToDelay: Long) = delegate.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay)

    /**
     * With no declared return type, the result keeps the delegate's platform type and no null
     * check is inserted, so a missing banner reaches the caller as null.
     */
    override fun getActivityBanner(activityName: ComponentName) = delegate.getActivityBanner(activityName)

    override fun getActivityBanner(intent: Intent) = delegate.getActivityBanner(intent)

    override fun getActivityIcon(activityName: ComponentName): Drawable = delegate.getActivityIcon(activityName)

    override fun getActivityIcon(intent: Intent): Drawable = delegate.getActivityIcon(intent)

    /**
     * NameNotFoundException from the delegate passes straight through to the caller; the wrapper
     * neither catches it nor substitutes a default.
     */
    override fun getActivityInfo(component: ComponentName, flags: Int): ActivityInfo = delegate.getActivityInfo(component, flags)

    override fun getActivityLogo(activityName: ComponentName) = delegate.getActivityLogo(activityName)

    override fun getActivityLogo(intent: Intent) = delegate.getActivityLogo(intent)

    override fun getAllPermissionGroups(flags: Int): List<PermissionGroupInfo> = delegate.getAllPermissionGroups(flags)

    override fun getApplicationBanner(info: ApplicationInfo) = delegate.getApplicationBanner(info)

    override fun getApplicationBanner(packageName: String) = delegate.getApplicationBanner(packageName)

    override fun getApplicationEnabledSetting(packageName: String) = delegate.getApplicationEnabledSetting(packageName)

    override fun getApplicationIcon(info: ApplicationInfo): Drawable = delegate.getApplicationIcon(info)

    override fun getApplicationIcon(packageName: String): Drawable = delegate.getApplicationIcon(packageName)

    /**
     * flags are passed on without inspection, so the delegate alone decides which optional fields
     * of the returned ApplicationInfo are filled.
     */
    override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo = delegate.getApplicationInfo(packageName, flags)

    override fun getApplicationLabel(info: ApplicationInfo): CharSequence = delegate.getApplicationLabel(info)

    override fun getApplicationLogo(info: ApplicationInfo) = delegate.getApplicationLogo(info)

    override fun getApplicationLogo(packageName: String) = delegate.getApplicationLogo(packageName)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getChangedPackages(sequenceNumber: Int) = delegate.getChangedPackages(sequenceNumber)

    override fun getComponentEnabledSetting(componentName: ComponentName) = delegate.getComponentEnabledSetting(componentName)

    override fun getDefaultActivityIcon(): Drawable = delegate.getDefaultActivityIcon()

    /**
     * appInfo may be null and is forwarded as null; the delegate then resolves the package from
     * packageName itself.
     */
    override fun getDrawable(packageName: String, resid: Int, appInfo: ApplicationInfo?) = delegate.getDrawable(packageName, resid, appInfo)

    override fun getInstalledApplications(flags: Int): List<ApplicationInfo> = delegate.getInstalledApplications(flags)

    override fun getInstalledPackages(flags: Int): List<PackageInfo> = delegate.getInstalledPackages(flags)

    override fun getInstallerPackageName(packageName: String) = delegate.getInstallerPackageName(packageName)

    /**
     * The non-null ByteArray declaration means a null from the delegate fails the inserted check
     * here.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun getInstantAppCookie(): ByteArray = delegate.getInstantAppCookie()

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getInstantAppCookieMaxBytes() = delegate.getInstantAppCookieMaxBytes()

    override fun getInstrumentationInfo(className: ComponentName, flags: Int): InstrumentationInfo = delegate.getInstrumentationInfo(className, flags)

    /**
     * The type is inferred, so a package with no launchable activity yields null to the caller
     * unchanged.
     */
    override fun getLaunchIntentForPackage(packageName: String) = delegate.getLaunchIntentForPackage(packageName)

    override fun getLeanbackLaunchIntentForPackage(packageName: String) = delegate.getLeanbackLaunchIntentForPackage(packageName)

    override fun getNameForUid(uid: Int) = delegate.getNameForUid(uid)

    override fun getPackageGids(packageName: String): IntArray = delegate.getPackageGids(packageName)

    @RequiresApi(Build.VERSION_CODES.N)
    override fun getPackageGids(packageName: String, flags: Int): IntArray = delegate.getPackageGids(packageName, flags)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getPackageInfo(versionedPackage: VersionedPackage, flags: Int): PackageInfo = delegate.getPackageInfo(versionedPackage, flags)

    /**
     * Unlike the VersionedPackage overload above, this one carries no API gate. Both let a missing
     * package's exception propagate as is.
     */
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo = delegate.getPackageInfo(packageName, flags)

    /**
     * The caller gets the delegate's own installer object, so sessions opened through it belong to
     * the wrapped instance, not to this wrapper.
     */
    override fun getPackageInstaller(): PackageInstaller = delegate.getPackageInstaller()

    @RequiresApi(Build.VERSION_CODES.N)
    override fun getPackageUid(packageName: String, flags: Int) = delegate.getPackageUid(packageName, flags)

    override fun getPackagesForUid(uid: Int) = delegate.getPackagesForUid(uid)

    override fun getPackagesHoldingPermissions(permissions: Array<out String>, flags: Int): List<PackageInfo> = delegate.getPackagesHoldingPermissions(permissions, flags)

    override fun getPermissionGroupInfo(groupName: String, flags: Int): PermissionGroupInfo = delegate.getPermissionGroupInfo(groupName, flags)

    override fun getPermissionInfo(permName: String, flags: Int): PermissionInfo = delegate.getPermissionInfo(permName, flags)

    /**
     * The caller's lists are passed by reference, so the delegate fills them in place; the
     * returned Int is the delegate's count. A null packageName is forwarded as null.
     */
    override fun getPreferredActivities(outFilters: MutableList<IntentFilter>, outActivities: MutableList<ComponentName>, packageName: String?) = delegate.getPreferredActivities(outFilters, outActivities, packageName)

    override fun getPreferredPackages(flags: Int): List<PackageInfo> = delegate.getPreferredPackages(flags)

    override fun getProviderInfo(component: ComponentName, flags: Int): ProviderInfo = delegate.getProviderInfo(component, flags)

    override fun getReceiverInfo(component: ComponentName, flags: Int): ActivityInfo = delegate.getReceiverInfo(component, flags)

    override fun getResourcesForActivity(activityName: ComponentName): Resources = delegate.getResourcesForActivity(activityName)

    override fun getResourcesForApplication(app: ApplicationInfo): Resources = delegate.getResourcesForApplication(app)

    override fun getResourcesForApplication(packageName: String): Resources = delegate.getResourcesForApplication(packageName)

    override fun getServiceInfo(component: ComponentName, flags: Int): ServiceInfo = delegate.getServiceInfo(component, flags)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getSharedLibraries(flags: Int): List<SharedLibraryInfo> = delegate.getSharedLibraries(flags)

    override fun getSystemAvailableFeatures(): Array<FeatureInfo> = delegate.getSystemAvailableFeatures()

    override fun getSystemSharedLibraryNames() = delegate.getSystemSharedLibraryNames()

    override fun getText(packageName: String, resid: Int, appInfo: ApplicationInfo?) = delegate.getText(packageName, resid, appInfo)

    /**
     * A null badgeLocation is forwarded as null.
     */
    override fun getUserBadgedDrawableForDensity(drawable: Drawable, user: UserHandle, badgeLocation: Rect?, badgeDensity: Int): Drawable = delegate.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity)

    override fun getUserBadgedIcon(drawable: Drawable, user: UserHandle): Drawable = delegate.getUserBadgedIcon(drawable, user)

    override fun getUserBadgedLabel(label: CharSequence, user: UserHandle): CharSequence = delegate.getUserBadgedLabel(label, user)

    /**
     * This return type is declared nullable, so no check is inserted and a null parser reaches the
     * caller.
     */
    override fun getXml(packageName: String, resid: Int, appInfo: ApplicationInfo?): XmlResourceParser? = delegate.getXml(packageName, resid, appInfo)

    override fun hasSystemFeature(featureName: String) = delegate.hasSystemFeature(featureName)

    /**
     * This overload also sends version, so the answer can depend on the feature version as well as
     * on its name.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun hasSystemFeature(featureName: String, version: Int) = delegate.hasSystemFeature(featureName, version)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun isInstantApp() = delegate.isInstantApp()

    @RequiresApi(Build.VERSION_CODES.O)
    override fun isInstantApp(packageName: String) = delegate.isInstantApp(packageName)

    /**
     * Gated one level lower than the O members, at M.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun isPermissionRevokedByPolicy(permName: String, packageName: String) = delegate.isPermissionRevokedByPolicy(permName, packageName)

    override fun isSafeMode() = delegate.isSafeMode()

    override fun queryBroadcastReceivers(intent: Intent, flags: Int): List<ResolveInfo> = delegate.queryBroadcastReceivers(intent, flags)

    /**
     * A null processName is forwarded as null, together with uid and flags unchanged.
     */
    override fun queryContentProviders(processName: String?, uid: Int, flags: Int): List<ProviderInfo> = delegate.queryContentProviders(processName, uid, flags)

    override fun queryInstrumentation(targetPackage: String, flags: Int): List<InstrumentationInfo> = delegate.queryInstrumentation(targetPackage, flags)

    override fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo> = delegate.queryIntentActivities(intent, flags)

    /**
     * caller and specifics may both be null and are forwarded as is; intent and flags must be
     * present.
     */
    override fun queryIntentActivityOptions(caller: ComponentName?, specifics: Array<out Intent>?, intent: Intent, flags: Int): List<ResolveInfo> = delegate.queryIntentActivityOptions(caller, specifics, intent, flags)

    override fun queryIntentContentProviders(intent: Intent, flags: Int): List<ResolveInfo> = delegate.queryIntentContentProviders(intent, flags)

    override fun queryIntentServices(intent: Intent, flags: Int): List<ResolveInfo> = delegate.queryIntentServices(intent, flags)

    override fun queryPermissionsByGroup(permissionGroup: String?, flags: Int): List<PermissionInfo> = delegate.queryPermissionsByGroup(permissionGroup, flags)

    override fun removePackageFromPreferred(packageName: String) = delegate.removePackageFromPreferred(packageName)

    override fun removePermission(permName: String) = delegate.removePermission(permName)

    /**
     * The type is inferred, so when the delegate finds no match, null reaches the caller without a
     * check.
     */
    override fun resolveActivity(intent: Intent, flags: Int) = delegate.resolveActivity(intent, flags)

    override fun resolveContentProvider(authority: String, flags: Int) = delegate.resolveContentProvider(authority, flags)

    override fun resolveService(intent: Intent, flags: Int) = delegate.resolveService(intent, flags)

    @RequiresApi(Build.VERSION_CODES.O)
    override fun setApplicationCategoryHint(packageName: String, categoryHint: Int) = delegate.setApplicationCategoryHint(packageName, categoryHint)

    /**
     * newState and flags are the delegate's constants, passed on without any range check, so
     * invalid values are rejected, if at all, only by the delegate.
     */
    override fun setApplicationEnabledSetting(packageName: String, newState: Int, flags: Int) = delegate.setApplicationEnabledSetting(packageName, newState, flags)

    override fun setComponentEnabledSetting(componentName: ComponentName, newState: Int, flags: Int) = delegate.setComponentEnabledSetting(componentName, newState, flags)

    override fun setInstallerPackageName(targetPackage: String, installerPackageName: String?) = delegate.setInstallerPackageName(targetPackage, installerPackageName)

    /**
     * A null cookie is forwarded as null, and the delegate alone decides what that means.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun updateInstantAppCookie(cookie: ByteArray?) = delegate.updateInstantAppCookie(cookie)

    /**
     * As with every member above, the result and any exception come straight from the delegate.
     */
    override fun verifyPendingInstall(id: Int, verificationCode: Int) = delegate.verifyPendingInstall(id, verificationCode)
}
