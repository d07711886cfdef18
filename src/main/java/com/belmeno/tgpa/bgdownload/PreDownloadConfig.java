package com.belmeno.tgpa.bgdownload;

import com.belmeno.mgpa.toolkit.util.AppUtil;

/** 下载的配置 */
@Keep
public class PreDownloadConfig {
    /**
     * Only ctrlRole, limitedSpeed and jobLimitedSpeed can change after construction, through
     * their setters.
     */
    private final boolean canMobileNet;
    private final String downloadPath;
    private final String token;
    private CtrlRole ctrlRole;
    private final boolean isAutoResumeByWiFi;

    /**
     * 0 means no speed limit, as createDefault sets it.
     */
    private long limitedSpeed;

    /**
     * The limit of the current job: limitedSpeed merged with the server's maxSpeed. It starts as
     * limitedSpeed.
     */
    private long jobLimitedSpeed;

    /**
     * PreDownloadConfig
     *
     * @param canMobileNet 是否允许 MobileNet
     * @param downloadPath 文件保存路径
     * @param limitedSpeed 限速
     * @param token 下载token
     * @param role {@link CtrlRole}
     * @param autoResume 是否按照网络自动恢复
     */
    public PreDownloadConfig(
            boolean canMobileNet,
            String downloadPath,
            long limitedSpeed,
            String token,
            CtrlRole role,
            boolean autoResume) {
        // No argument is validated here; BgPreDownloadManager.checkInit rejects a null config or
        // an empty path.
        this.canMobileNet = canMobileNet;
        this.downloadPath = downloadPath;
        this.limitedSpeed = limitedSpeed;
        this.jobLimitedSpeed = limitedSpeed;
        this.token = token;
        this.ctrlRole = role;
        this.isAutoResumeByWiFi = autoResume;
    }

    /**
     * 拷贝
     *
     * @param src 源对象
     * @return 拷贝后的
     */
    public static PreDownloadConfig copy(PreDownloadConfig src) {
        // src must not be null. The result is a separate object, so setting ctrlRole or
        // limitedSpeed on one leaves the other unchanged.
        return new PreDownloadConfig(
                src.isCanMobileNet(),
                src.downloadPath,
                src.limitedSpeed,
                src.token,
                src.ctrlRole,
                src.isAutoResumeByWiFi);
    }

    /**
     * 默认的，
     *
     * <p> {@link #canMobileNet} = false，
     *
     * <p> {@link #downloadPath} = {@link AppUtil#getTGPAPreDownloadDir()}，
     *
     * <p> {@link #limitedSpeed} = 0 （没有限速），
     *
     * <p> {@link #ctrlRole} = {@link CtrlRole#NONE} ，
     *
     * <p> {@link #isAutoResumeByWiFi} = true ，
     *
     * @return 默认的配置
     */
    public static PreDownloadConfig createDefault() {
        // The token defaults to an empty string rather than null. The path is read from AppUtil on
        // each call.
        return new PreDownloadConfig(
                false, AppUtil.getTGPAPreDownloadDir(), 0L, "", CtrlRole.NONE, true);
    }

    /**
     * get {@link CtrlRole}
     *
     * @return {@link CtrlRole}
     */
    public CtrlRole getCtrlRole() {
        return ctrlRole;
    }

    /**
     * 文件下载路径
     *
     * @return downloadPath
     */
    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * get 限速值
     *
     * @return 限速值
     */
    public long getLimitedSpeed() {
        return limitedSpeed;
    }

    /** get the current job's limit */
    public long getJobLimitedSpeed() {
        return jobLimitedSpeed;
    }

    /**
     * 获取token
     *
     * @return token
     */
    public String getToken() {
        return token;
    }

    /**
     * get {@link PreDownloadConfig#isAutoResumeByWiFi}
     *
     * @return isAutoResumeByWiFi
     */
    public boolean isAutoResumeByWiFi() {
        return isAutoResumeByWiFi;
    }

    /**
     * get canMobileNet
     *
     * @return get canMobileNet
     */
    public boolean isCanMobileNet() {
        return canMobileNet;
    }

    /**
     * set {@link CtrlRole}
     *
     * @param ctrlRole ctrlRole
     */
    public void setCtrlRole(CtrlRole ctrlRole) {
        this.ctrlRole = ctrlRole;
    }

    /** set limitedSpeed */
    public void setLimitedSpeed(long limitedSpeed) {
        this.limitedSpeed = limitedSpeed;
    }

    /** set the current job's limit */
    public void setJobLimitedSpeed(long jobLimitedSpeed) {
        this.jobLimitedSpeed = jobLimitedSpeed;
    }

    @Override
    public String toString() {
        return "PreDownloadConfig{"
                + "canMobileNet="
                + canMobileNet
                + ", downloadPath='"
                + downloadPath
                + '\''
                + ", limitedSpeed="
                + limitedSpeed
                + ", token='"
                + token
                + '\''
                + ", ctrlRole="
                + ctrlRole
                + ", isAutoResumeByWiFi="
                + isAutoResumeByWiFi
                + '}';
    }
}
