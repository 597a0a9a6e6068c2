package com.rendarel.apm.bootstrap.otel;

/**
 * OpenTelemetry resource semantic convention attribute names and well-known values.
 */
public enum ConstantsResource {

    AttributeBrowserBrands("browser.brands"),
    AttributeBrowserPlatform("browser.platform"),
    AttributeBrowserMobile("browser.mobile"),
    AttributeBrowserUserAgent("browser.user_agent"),
    AttributeBrowserLanguage("browser.language"),
    AttributeCloudProvider("cloud.provider"),
    AttributeCloudAccountID("cloud.account.id"),
    AttributeCloudRegion("cloud.region"),
    AttributeCloudAvailabilityZone("cloud.availability_zone"),
    AttributeCloudPlatform("cloud.platform"),

    /**
     * The well-known cloud.provider attribute values
     * <p>
     * {@link ConstantsResource#AttributeCloudProviderAlibabaCloud} = "alibaba_cloud"
     * <p>
     * Name of the Alibaba Cloud
     * <p>
     * {@link ConstantsResource#AttributeCloudProviderAWS} = "aws"
     * <p>
     * Name of the Amazon Web Services
     * <p>
     * {@link ConstantsResource#AttributeCloudProviderAzure} = "azure"
     * <p>
     * Name of the Microsoft Azure
     * <p>
     * {@link ConstantsResource#AttributeCloudProviderGCP} = "gcp"
     * <p>
     * Name of the Google Cloud Platform
     * <p>
     * {@link ConstantsResource#AttributeCloudProviderIbmCloud} = "ibm_cloud"
     * <p>
     * Name of the IBM Cloud
     * <p>
     * {@link ConstantsResource#AttributeCloudProviderTencentCloud} = "tencent_cloud"
     * <p>
     * Name of the Tencent Cloud
     */
    AttributeCloudProviderAlibabaCloud("alibaba_cloud"),
    AttributeCloudProviderAWS("aws"),
    AttributeCloudProviderAzure("azure"),
    AttributeCloudProviderGCP("gcp"),
    AttributeCloudProviderIbmCloud("ibm_cloud"),
    AttributeCloudProviderTencentCloud("tencent_cloud"),

    /**
     * The well-known cloud.platform attribute values
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAlibabaCloudECS} = "alibaba_cloud_ecs"
     * <p>
     * Alibaba Cloud Elastic Compute Service
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAlibabaCloudFc} = "alibaba_cloud_fc"
     * <p>
     * Alibaba Cloud Function Compute
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAlibabaCloudOpenshift} = "alibaba_cloud_openshift"
     * <p>
     * Red Hat OpenShift on Alibaba Cloud
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSEC2} = "aws_ec2"
     * <p>
     * AWS Elastic Compute Cloud
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSECS} = "aws_ecs"
     * <p>
     * AWS Elastic Container Service
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSEKS} = "aws_eks"
     * <p>
     * AWS Elastic Kubernetes Service
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSLambda} = "aws_lambda"
     * <p>
     * AWS Lambda
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSElasticBeanstalk} = "aws_elastic_beanstalk"
     * <p>
     * AWS Elastic Beanstalk
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSAppRunner} = "aws_app_runner"
     * <p>
     * AWS App Runner
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAWSOpenshift} = "aws_openshift"
     * <p>
     * Red Hat OpenShift on AWS (ROSA)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAzureVM} = "azure_vm"
     * <p>
     * Azure Virtual Machines
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAzureContainerInstances} = "azure_container_instances"
     * <p>
     * Azure Container Instances
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAzureAKS} = "azure_aks"
     * <p>
     * Azure Kubernetes Service
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAzureFunctions} = "azure_functions"
     * <p>
     * Azure Functions
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAzureAppService} = "azure_app_service"
     * <p>
     * Azure App Service
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformAzureOpenshift} = "azure_openshift"
     * <p>
     * Azure Red Hat OpenShift
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformGCPComputeEngine} = "gcp_compute_engine"
     * <p>
     * Google Cloud Compute Engine (GCE)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformGCPCloudRun} = "gcp_cloud_run"
     * <p>
     * Google Cloud Run
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformGCPKubernetesEngine} = "gcp_kubernetes_engine"
     * <p>
     * Google Cloud Kubernetes Engine (GKE)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformGCPCloudFunctions} = "gcp_cloud_functions"
     * <p>
     * Google Cloud Functions (GCF)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformGCPAppEngine} = "gcp_app_engine"
     * <p>
     * Google Cloud App Engine (GAE)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformGCPOpenshift} = "gcp_openshift"
     * <p>
     * Red Hat OpenShift on Google Cloud
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformIbmCloudOpenshift} = "ibm_cloud_openshift"
     * <p>
     * Red Hat OpenShift on IBM Cloud
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformTencentCloudCvm} = "tencent_cloud_cvm"
     * <p>
     * Tencent Cloud Cloud Virtual Machine (CVM)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformTencentCloudEKS} = "tencent_cloud_eks"
     * <p>
     * Tencent Cloud Elastic Kubernetes Service (EKS)
     * <p>
     * {@link ConstantsResource#AttributeCloudPlatformTencentCloudScf} = "tencent_cloud_scf"
     * <p>
     * Tencent Cloud Serverless Cloud Function (SCF)
     */
    AttributeCloudPlatformAlibabaCloudECS("alibaba_cloud_ecs"),
    AttributeCloudPlatformAlibabaCloudFc("alibaba_cloud_fc"),
    AttributeCloudPlatformAlibabaCloudOpenshift("alibaba_cloud_openshift"),
    AttributeCloudPlatformAWSEC2("aws_ec2"),
    AttributeCloudPlatformAWSECS("aws_ecs"),
    AttributeCloudPlatformAWSEKS("aws_eks"),
    AttributeCloudPlatformAWSLambda("aws_lambda"),
    AttributeCloudPlatformAWSElasticBeanstalk("aws_elastic_beanstalk"),
    AttributeCloudPlatformAWSAppRunner("aws_app_runner"),
    AttributeCloudPlatformAWSOpenshift("aws_openshift"),
    AttributeCloudPlatformAzureVM("azure_vm"),
    AttributeCloudPlatformAzureContainerInstances("azure_container_instances"),
    AttributeCloudPlatformAzureAKS("azure_aks"),
    AttributeCloudPlatformAzureFunctions("azure_functions"),
    AttributeCloudPlatformAzureAppService("azure_app_service"),
    AttributeCloudPlatformAzureOpenshift("azure_openshift"),
    AttributeCloudPlatformGCPComputeEngine("gcp_compute_engine"),
    AttributeCloudPlatformGCPCloudRun("gcp_cloud_run"),
    AttributeCloudPlatformGCPKubernetesEngine("gcp_kubernetes_engine"),
    AttributeCloudPlatformGCPCloudFunctions("gcp_cloud_functions"),
    AttributeCloudPlatformGCPAppEngine("gcp_app_engine"),
    AttributeCloudPlatformGCPOpenshift("gcp_openshift"),
    AttributeCloudPlatformIbmCloudOpenshift("ibm_cloud_openshift"),
    AttributeCloudPlatformTencentCloudCvm("tencent_cloud_cvm"),
    AttributeCloudPlatformTencentCloudEKS("tencent_cloud_eks"),
    AttributeCloudPlatformTencentCloudScf("tencent_cloud_scf"),
    AttributeAWSECSContainerARN("aws.ecs.container.arn"),
    AttributeAWSECSClusterARN("aws.ecs.cluster.arn"),
    AttributeAWSECSLaunchtype("aws.ecs.launchtype"),
    AttributeAWSECSTaskARN("aws.ecs.task.arn"),
    AttributeAWSECSTaskFamily("aws.ecs.task.family"),
    AttributeAWSECSTaskRevision("aws.ecs.task.revision"),
    /**
     * Values for AttributeAWSECSLaunchtype, not attribute keys, so they are left out of the name
     * list below.
     */
    AttributeAWSECSLaunchtypeEC2("ec2"),
    AttributeAWSECSLaunchtypeFargate("fargate"),
    AttributeAWSEKSClusterARN("aws.eks.cluster.arn"),
    AttributeAWSLogGroupNames("aws.log.group.names"),
    AttributeAWSLogGroupARNs("aws.log.group.arns"),
    AttributeAWSLogStreamNames("aws.log.stream.names"),
    AttributeAWSLogStreamARNs("aws.log.stream.arns"),
    AttributeContainerName("container.name"),
    AttributeContainerID("container.id"),
    AttributeContainerRuntime("container.runtime"),
    AttributeContainerImageName("container.image.name"),
    AttributeContainerImageTag("container.image.tag"),
    AttributeDeploymentEnvironment("deployment.environment"),
    AttributeDeviceID("device.id"),
    AttributeDeviceModelIdentifier("device.model.identifier"),
    AttributeDeviceModelName("device.model.name"),
    AttributeDeviceManufacturer("device.manufacturer"),
    AttributeFaaSName("faas.name"),
    AttributeFaaSID("faas.id"),
    AttributeFaaSVersion("faas.version"),
    AttributeFaaSInstance("faas.instance"),
    AttributeFaaSMaxMemory("faas.max_memory"),
    AttributeHostID("host.id"),
    AttributeHostName("host.name"),
    AttributeHostType("host.type"),
    AttributeHostArch("host.arch"),
    AttributeHostImageName("host.image.name"),
    AttributeHostImageID("host.image.id"),
    AttributeHostImageVersion("host.image.version"),
    /**
     * List of possible values for {@link ConstantsResource#AttributeHostArch}.
     * <p>
     * {@link ConstantsResource#AttributeHostArchAMD64} = "amd64"
     * <p>
     * {@link ConstantsResource#AttributeHostArchARM32} = "arm32"
     * <p>
     * {@link ConstantsResource#AttributeHostArchARM64} = "arm64"
     * <p>
     * {@link ConstantsResource#AttributeHostArchIA64} = "ia64"
     * <p>
     * {@link ConstantsResource#AttributeHostArchPPC32} = "ppc32"
     * <p>
     * {@link ConstantsResource#AttributeHostArchPPC64} = "ppc64"
     * <p>
     * {@link ConstantsResource#AttributeHostArchS390x} = "s390x"
     * <p>
     * {@link ConstantsResource#AttributeHostArchX86} = "x86"
     */
    AttributeHostArchAMD64("amd64"),
    AttributeHostArchARM32("arm32"),
    AttributeHostArchARM64("arm64"),
    AttributeHostArchIA64("ia64"),
    AttributeHostArchPPC32("ppc32"),
    AttributeHostArchPPC64("ppc64"),
    AttributeHostArchS390x("s390x"),
    AttributeHostArchX86("x86"),
    /** {@link ConstantsResource#AttributeK8SClusterName} = "k8s.cluster.name" */
    AttributeK8SClusterName("k8s.cluster.name"),
    /** {@link ConstantsResource#AttributeK8SNodeName} = "k8s.node.name" */
    AttributeK8SNodeName("k8s.node.name"),
    /** {@link ConstantsResource#AttributeK8SNodeUID} = "k8s.node.uid" */
    AttributeK8SNodeUID("k8s.node.uid"),
    /** {@link ConstantsResource#AttributeK8SNamespaceName} = "k8s.namespace.name" */
    AttributeK8SNamespaceName("k8s.namespace.name"),
    /** {@link ConstantsResource#AttributeK8SPodUID} = "k8s.pod.uid" */
    AttributeK8SPodUID("k8s.pod.uid"),
    /** {@link ConstantsResource#AttributeK8SPodName} = "k8s.pod.name" */
    AttributeK8SPodName("k8s.pod.name"),
    /** {@link ConstantsResource#AttributeK8SContainerName} = "k8s.container.name" */
    AttributeK8SContainerName("k8s.container.name"),
    /** {@link ConstantsResource#AttributeK8SContainerRestartCount} = "k8s.container.restart_count" */
    AttributeK8SContainerRestartCount("k8s.container.restart_count"),
    /** {@link ConstantsResource#AttributeK8SReplicaSetUID} = "k8s.replicaset.uid" */
    AttributeK8SReplicaSetUID("k8s.replicaset.uid"),
    /** {@link ConstantsResource#AttributeK8SReplicaSetName} = "k8s.replicaset.name"  */
    AttributeK8SReplicaSetName("k8s.replicaset.name"),
    /** {@link ConstantsResource#AttributeK8SDeploymentUID} = "k8s.deployment.uid" */
    AttributeK8SDeploymentUID("k8s.deployment.uid"),
    /** {@link ConstantsResource#AttributeK8SDeploymentName} = "k8s.deployment.name" */
    AttributeK8SDeploymentName("k8s.deployment.name"),
    /** {@link ConstantsResource#AttributeK8SStatefulSetUID} = "k8s.statefulset.uid" */
    AttributeK8SStatefulSetUID("k8s.statefulset.uid"),
    /** {@link ConstantsResource#AttributeK8SStatefulSetName} = "k8s.statefulset.name" */
    AttributeK8SStatefulSetName("k8s.statefulset.name"),
    /** {@link ConstantsResource#AttributeK8SDaemonSetUID} = "k8s.daemonset.uid" */
    AttributeK8SDaemonSetUID("k8s.daemonset.uid"),
    /** {@link ConstantsResource#AttributeK8SDaemonSetName} = "k8s.daemonset.name" */
    AttributeK8SDaemonSetName("k8s.daemonset.name"),
    /** {@link ConstantsResource#AttributeK8SJobUID} = "k8s.job.uid" */
    AttributeK8SJobUID("k8s.job.uid"),
    /** {@link ConstantsResource#AttributeK8SJobName} = "k8s.job.name" */
    AttributeK8SJobName("k8s.job.name"),
    /** {@link ConstantsResource#AttributeK8SCronJobUID} = "k8s.cronjob.uid" */
    AttributeK8SCronJobUID("k8s.cronjob.uid"),
    /** {@link ConstantsResource#AttributeK8SCronJobName} = "k8s.cronjob.name" */
    AttributeK8SCronJobName("k8s.cronjob.name"),

    /**
     * <p>
     * The operating system type.
     */
    AttributeOSType("os.type"),
    /**
     * <p>
     * Human readable (not intended to be parsed) OS version information, like e.g. reported by <code>ver</code>
     * or <code>lsb_release -a</code> commands.
     */
    AttributeOSDescription("os.description"),
    /**
     * <p>
     * Human readable operating system name.
     */
    AttributeOSName("os.name"),
    /**
     * <p>
     * The version string of the operating system.
     */
    AttributeOSVersion("os.version"),

    /**
     * Enum values for {@link ConstantsResource#AttributeOSType}.
     *      <li>{@link ConstantsResource#AttributeOSTypeWindows} = "windows"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeLinux} = "linux"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeDarwin} = "darwin"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeFreeBSD} = "freebsd"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeNetBSD} = "netbsd"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeOpenBSD} = "openbsd"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeDragonflyBSD} = "dragonflybsd"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeHPUX} = "hpux"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeAIX} = "aix"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeSolaris} = "solaris"<li/>
     *      <li>{@link ConstantsResource#AttributeOSTypeZOS} = "z_os"<li/>
     */
    AttributeOSTypeWindows("windows"),
    AttributeOSTypeLinux("linux"),
    AttributeOSTypeDarwin("darwin"),
    AttributeOSTypeFreeBSD("freebsd"),
    AttributeOSTypeNetBSD("netbsd"),
    AttributeOSTypeOpenBSD("openbsd"),
    AttributeOSTypeDragonflyBSD("dragonflybsd"),
    AttributeOSTypeHPUX("hpux"),
    AttributeOSTypeAIX("aix"),
    AttributeOSTypeSolaris("solaris"),
    AttributeOSTypeZOS("z_os"),

    /**
     * <p>
     * Process identifier (PID).
     */
    AttributeProcessPID("process.pid"),
    /**
     * <p>
     * Parent Process identifier (PPID).
     */
    AttributeProcessParentPID("process.parent_pid"),
    /**
     * <p>
     * The name of the process executable. On Windows this is based on the Windows Process Helper and on POSIX
     * systems this is the base name of the executable path.
     */
    AttributeProcessExecutableName("process.executable.name"),
    /**
     * <p>
     * The full path to the process executable. On Linux based systems, can be set to the target of
     * proc/[pid]/exe. On Windows, can be set to the result of GetProcessImageFileNameW.
     */
    AttributeProcessExecutablePath("process.executable.path"),

    /** {@link ConstantsResource#AttributeProcessCommand} = "process.command" */
    AttributeProcessCommand("process.command"),
    /** 
    * <p>
    * The full command used to launch the process as a single string representing the full
    * command. On Windows, can be set to the result of GetCommandLineW. Do not set
    * this if you have to assemble it just for monitoring; use
    * {@link ConstantsResource#AttributeProcessCommandArgs} instead.
    * 
    */
    AttributeProcessCommandLine("process.command_line"),
    /**
    * <p>
    * All the command arguments (including the command/executable itself) as received by
    * the process. On Linux-based systems (and some other Unixoid systems supporting
    * procfs), can be set according to the list of null-delimited strings extracted from
    * proc/[pid]/cmdline. For libc-based executables, this would be the full argv vector passed to main.
    */
    AttributeProcessCommandArgs("process.command_args"),
    /**
    * <p>
    * The username of the user that owns the process.
    * 
    */
    AttributeProcessOwner("process.owner"),
    /**
    * <p>
    * The name of the runtime of this process. For compiled native binaries, this SHOULD be
    * the name of the compiler.
    * 
    */
    AttributeProcessRuntimeName("process.runtime.name"),
    /**
    * <p>
    * The version of the runtime of this process, as returned by the runtime without
    * modification.
    * 
    */
    AttributeProcessRuntimeVersion("process.runtime.version"),
    /**
    * <p>
    * An additional description about the runtime of the process, for example a specific
    * vendor customization of the runtime environment.
    * 
    */
    AttributeProcessRuntimeDescription("process.runtime.description"),
    /**
    * <p>
    * Logical name of the service.
    * <p>MUST be the same for all instances of horizontally scaled services. If the value
    * was not specified, SDKs MUST fallback to unknown_service:{process.executable.name}
    * , e.g. unknown_service:bash. If process.executable.name is not available, the value
    * MUST be set to unknown_service.
    * 
    */
    AttributeServiceName("service.name"),
    /**
    * <p>
    * A namespace for service.name.
    * <p>A string value having a meaning that helps to distinguish a group of services,
    * for example the team name that owns a group of services. service.name is expected
    * to be unique within the same namespace. If service.namespace is not specified in
    * the Resource then service.name is expected to be unique for all services that have
    * no explicit namespace defined (so the empty/unspecified namespace is simply one more
    * valid namespace). Zero-length namespace string is assumed equal to unspecified namespace.
    * 
    */
    AttributeServiceNamespace("service.namespace"),
    /**
    * <p>
    * The string ID of the service instance.
    * <p>MUST be unique for each instance of the same service.namespace,service.name pair
    * (in other words service.namespace,service.name,service.instance.id triplet MUST
    * be globally unique). The ID helps to distinguish instances of the same service that
    * exist at the same time (e.g. instances of a horizontally scaled service). It is
    * preferable for the ID to be persistent and stay the same for the lifetime of the
    * service instance, however it is acceptable that the ID is ephemeral and changes
    * during important lifetime events for the service (e.g. service restarts). If the
    * service has no inherent unique ID that can be used as the value of this attribute
    * it is recommended to generate a random Version 1 or Version 4 RFC 4122 UUID (services
    * aiming for reproducible UUIDs may also use Version 5, see RFC 4122 for more recommendations).
    * 
    */
    AttributeServiceInstanceID("service.instance.id"),
    /**
    * <p>
    * The version string of the service API or implementation.
    * 
    */
    AttributeServiceVersion("service.version"),
    /**
    * <p>
    * The name of the telemetry SDK as defined above.
    * <p>The OpenTelemetry SDK MUST set the telemetry.sdk.name attribute to opentelemetry.
    * If another SDK, like a fork or a vendor-provided implementation, is used, this SDK
    * MUST set the telemetry.sdk.name attribute to the fully-qualified class or module
    * name of this SDK's main entry point or another suitable identifier depending on
    * the language. The identifier opentelemetry is reserved and MUST NOT be used in
    * this case. All custom identifiers SHOULD be stable across different versions of
    * an implementation.
    * 
    */
    AttributeTelemetrySDKName("telemetry.sdk.name"),
    /**
    * <p>
    * The language of the telemetry SDK.
    * 
    */
    AttributeTelemetrySDKLanguage("telemetry.sdk.language"),
    /**
    * <p>
    * The version string of the telemetry SDK.
    * 
    */
    AttributeTelemetrySDKVersion("telemetry.sdk.version"),
    /**
    * <p>
    * The version string of the auto instrumentation agent, if used.
    * 
    */
    AttributeTelemetryAutoVersion("telemetry.auto.version"),
    /**
        *
        * Enum values for {@link ConstantsResource#AttributeTelemetrySDKLanguage}.
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageCPP} = "cpp"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageDotnet} = "dotnet"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageErlang} = "erlang"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageGo} = "go"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageJava} = "java"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageNodejs} = "nodejs"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguagePHP} = "php"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguagePython} = "python"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageRuby} = "ruby"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageWebjs} = "webjs"<li/>
        * <li>{@link ConstantsResource#AttributeTelemetrySDKLanguageSwift} = "swift"<li/>
        */
    AttributeTelemetrySDKLanguageCPP("cpp"),
    AttributeTelemetrySDKLanguageDotnet("dotnet"),
    AttributeTelemetrySDKLanguageErlang("erlang"),
    AttributeTelemetrySDKLanguageGo("go"),
    AttributeTelemetrySDKLanguageJava("java"),
    AttributeTelemetrySDKLanguageNodejs("nodejs"),
    AttributeTelemetrySDKLanguagePHP("php"),
    AttributeTelemetrySDKLanguagePython("python"),
    AttributeTelemetrySDKLanguageRuby("ruby"),
    AttributeTelemetrySDKLanguageWebjs("webjs"),
    AttributeTelemetrySDKLanguageSwift("swift"),
    /**
    * <p>
    * The name of the web engine.
    * 
    */
    AttributeWebEngineName("webengine.name"),
    /**
    * <p>
    * The version of the web engine.
    * 
    */
    AttributeWebEngineVersion("webengine.version"),
    /**
    * <p>
    * Additional description of the web engine (e.g. detailed version and edition information).
    * 
    */
    AttributeWebEngineDescription("webengine.description"),
    /**
     * otel库
     */
    AttributeOtelScopeName("otel.scope.name"),

    AttributeOtelScopeVersion("otel.scope.version"),
    AttributeOtelLibraryName("otel.library.name"),
    AttributeOtelLibraryVersion("otel.library.version");

    /**
     * Attribute name or well-known value as emitted; toString returns it, so enum names never
     * appear in output.
     */
    private final String value;

    ConstantsResource(String name) {
        this.value = name;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Returns only attribute keys, leaving out value constants such as cloud providers, platforms,
     * host arches, OS types and SDK languages; a fresh array is built on each call, so callers may
     * change it.
     */
    public static ConstantsResource[] getResourceSemanticConventionAttributeNames() {
        // Entries are grouped by semantic-convention namespace; a new key constant must also be
        // added here to be included.
        ConstantsResource[] constantsResources = new ConstantsResource[]{
                /**
                 * Semantic Convention - browser
                 */
                AttributeBrowserBrands, AttributeBrowserPlatform, AttributeBrowserMobile, AttributeBrowserUserAgent, AttributeBrowserLanguage,

                /**
                 * Semantic Convention - Cloud
                 */
                AttributeCloudProvider, AttributeCloudAccountID, AttributeCloudRegion, AttributeCloudAvailabilityZone, AttributeCloudPlatform,

                /**
                 * Semantic Convention - Cloud - AWS
                 */
                AttributeAWSECSContainerARN, AttributeAWSECSClusterARN, AttributeAWSECSLaunchtype, AttributeAWSECSTaskARN, AttributeAWSECSTaskFamily, AttributeAWSECSTaskRevision, AttributeAWSEKSClusterARN, AttributeAWSLogGroupNames, AttributeAWSLogGroupARNs, AttributeAWSLogStreamNames, AttributeAWSLogStreamARNs,

                /**
                 * Semantic Convention - Container
                 */
                AttributeContainerName, AttributeContainerID, AttributeContainerRuntime, AttributeContainerImageName, AttributeContainerImageTag,

                /**
                 * Semantic Convention - Deployment
                 */
                AttributeDeploymentEnvironment,

                /**
                 * Semantic Convention - Device
                 */
                AttributeDeviceID, AttributeDeviceModelIdentifier, AttributeDeviceModelName, AttributeDeviceManufacturer,

                /**
                 * Semantic Convention - FaaS
                 */
                AttributeFaaSName, AttributeFaaSID, AttributeFaaSVersion, AttributeFaaSInstance, AttributeFaaSMaxMemory,

                /**
                 * Semantic Convention - Host
                 */
                AttributeHostID, AttributeHostName, AttributeHostType, AttributeHostArch, AttributeHostImageName, AttributeHostImageID, AttributeHostImageVersion,

                /**
                 * Semantic Convention - K8S
                 */
                AttributeK8SClusterName, AttributeK8SNodeName, AttributeK8SNodeUID, AttributeK8SNamespaceName, AttributeK8SPodUID, AttributeK8SPodName, AttributeK8SContainerName, AttributeK8SContainerRestartCount, AttributeK8SReplicaSetUID, AttributeK8SReplicaSetName, AttributeK8SDeploymentUID, AttributeK8SDeploymentName, AttributeK8SStatefulSetUID, AttributeK8SStatefulSetName, AttributeK8SDaemonSetUID, AttributeK8SDaemonSetName, AttributeK8SJobUID, AttributeK8SJobName, AttributeK8SCronJobUID, AttributeK8SCronJobName,

                /**
                 * Semantic Convention - OS
                 */
                AttributeOSType, AttributeOSDescription, AttributeOSName, AttributeOSVersion,

                /**
                 * Semantic Convention - Process
                 */
                AttributeProcessPID, AttributeProcessParentPID, AttributeProcessExecutableName, AttributeProcessExecutablePath, AttributeProcessCommand, AttributeProcessCommandLine, AttributeProcessCommandArgs, AttributeProcessOwner, AttributeProcessRuntimeName, AttributeProcessRuntimeVersion, AttributeProcessRuntimeDescription,

                /**
                 * Semantic Convention - Service
                 */
                AttributeServiceName, AttributeServiceNamespace, AttributeServiceInstanceID, AttributeServiceVersion,

                /**
                 * Semantic Convention - Telemetry
                 */
                AttributeTelemetrySDKName, AttributeTelemetrySDKLanguage, AttributeTelemetrySDKVersion, AttributeTelemetryAutoVersion,

                /**
                 * Semantic Convention - WebEngine
                 */
                AttributeWebEngineName, AttributeWebEngineVersion, AttributeWebEngineDescription,

                /**
                 * otel库
                 */
                AttributeOtelScopeName, AttributeOtelScopeVersion, AttributeOtelLibraryName, AttributeOtelLibraryVersion
        };
        return constantsResources;
    }
}
