/*
 * Guesses whether the app runs on an emulator by testing a fixed series of device traits and
 * returning true at the first match. The order is: Bluetooth adapter, light sensor, CPU vendor
 * from /proc/cpuinfo, qemu device nodes, the tty driver list, qemu files, phone number, IMEI (only
 * when camera or storage permission is missing), then battery readings. Because it returns early,
 * an earlier check decides even when later ones would also match. False is returned only when none
 * matches.
 */
package com.dalberia.Common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 模拟器检查的代码
 */
public class Simulator {
    /**
     * Path lists are tested for existence. Phone numbers and IMEI use equalsIgnoreCase, which
     * returns false when the value read is null.
     */
    public static Boolean IsSimulator(Context context) {
        //检查qemu文件
        final String[] known_qemu_drivers = {
                "/dev/socket/qemud",
                "/dev/qemu_pipe"
        };

        //检查模拟器特有的驱动文件
        final String[] known_pipes = {
                "goldfish"
        };
        //检查模拟器 qemu文件
        final String[] known_files = {
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace"
        };
        //检查模拟器 手机号码
        final String[] known_numbers = {
                "15555215554", "15555215556", "15555215558", "15555215560",
                "15555215562", "15555215564", "15555215566", "15555215568",
                "15555215570", "15555215572", "15555215574", "15555215576",
                "15555215578", "15555215580", "15555215582", "15555215584",
        };
        //检查模拟器 IMEI
        final String[] known_device_IMEI = {
                "000000000000000"
        };
        //检查模拟器 IMSI
        final String[] known_device_IMSI = {
                "310260000000000",
        };

        //检测手机是否为模拟器
        boolean isSimulator = false;


        //1.检查蓝牙适配器
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // A device with no default Bluetooth adapter is reported as an emulator on this check
        // alone.
        if (bta == null) {

            isSimulator = true;
            return isSimulator;
        }


        //2.检查光线传感器
        SensorManager sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null) {
            // A missing light sensor counts only above API 22. On older versions this check always
            // passes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { //模拟器如果是android6.0版本以下的没有这一说
                isSimulator = true;
                return isSimulator;
            }
        }


        //3.检测是否为手机
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        intent.resolveActivity(context.getPackageManager());

        //4.检测Cpu是否为英特尔，或者AMD的


        String cpuInfo = readCpuInfo();
        // readCpuInfo returns lowercase text, so a vendor string such as "GenuineIntel" matches
        // "intel". A failed read returns "" and passes.
        if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))) {
            isSimulator = true;
            return isSimulator;
        }


        //5.检查qemu文件
        for (int i = 0; i < known_qemu_drivers.length; i++) {

            String file_path = known_qemu_drivers[i];
            File file = new File(file_path);
            if (file.exists()) {
                isSimulator = true;
                return isSimulator;
            }
        }


        //6.检测 平台信息
        File qemu_driver_file = new File("/proc/tty/drivers");
        // Only the first 1024 bytes are read, in one read call. A "goldfish" entry beyond that is
        // not seen. After a short or failed read the rest of the buffer stays zero, and zeros
        // match nothing.
        if (qemu_driver_file.exists() && qemu_driver_file.canRead()) {


            byte[] data = new byte[1024];
            InputStream inStream = null;
            try {
                inStream = new FileInputStream(qemu_driver_file);
                inStream.read(data);
                inStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            String driver_data = new String(data);
            for (int i = 0; i < known_pipes.length; i++) {

                String pipe_name = known_pipes[i];
                if (driver_data.indexOf(pipe_name) != -1) {
                    isSimulator = true;
                    return isSimulator;
                }
            }

        }

        //7.检测  硬件设备信息
        for (int i = 0; i < known_files.length; i++) {

            String file_name = known_files[i];

            File qemu_file = new File(file_name);
            if (qemu_file.exists()) {
                isSimulator = true;

                return isSimulator;
            }
        }

        //8.获取手机号
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String line1Number = null;
        try {
            // Without phone-state permission this throws SecurityException. line1Number then stays
            // null and matches no known number.
            line1Number = telephonyManager.getLine1Number();
        } catch (SecurityException e) {  // 未获准读取手机状态
        }

        for (int i = 0; i < known_numbers.length; i++) {

            if (known_numbers[i].equalsIgnoreCase(line1Number)) {
                isSimulator = true;
                return isSimulator;
            }
        }

        //9.未获取相机或存储权限时，通过IMEI来判断
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Reached only when camera or write-storage permission is denied. A SecurityException
            // from getDeviceId leaves null, which matches nothing.
            String device_imie = null;
            try {
                device_imie = telephonyManager.getDeviceId();
            } catch (SecurityException e) {  // Android 10起普通应用不能读取IMEI
            }
            for (int i = 0; i < known_device_IMEI.length; i++) {
                if (known_device_IMEI[i].equalsIgnoreCase(device_imie)) {
                    isSimulator = true;
                    return isSimulator;
                }
            }
        }

        //10.通过电池电压和温度检测
        Intent batteryInfoIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Absent extras default to 99999, which never match. Voltage 0 or 10000 together with
        // temperature 0 counts as an emulator.
        int voltage = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 99999);
        int temperature = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 99999);

        if ((voltage == 0 && temperature == 0) || (voltage == 10000
                && temperature == 0)) {

            isSimulator = true;
            return isSimulator;
        }


        return isSimulator;
    }


    //读取Cpu信息的方法
    private static String readCpuInfo() {
        // Runs cat on /proc/cpuinfo and joins the lines with no separator before lowercasing. On
        // IOException the result stays "", so the caller's check passes.
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};

            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";

            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "utf-8"));

            while ((readLine = responseReader.readLine()) != null) {

                sb.append(readLine);

            }
            responseReader.close();
            result = sb.toString().toLowerCase();

        } catch (IOException ex) {
        }
        return result;

    }

}
