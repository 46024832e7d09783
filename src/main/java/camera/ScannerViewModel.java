package camera;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * View model of the barcode scanner: gives the process's camera provider as live data, set on
 * the main thread once the provider is ready, so it survives configuration changes.
 */
public class ScannerViewModel extends AndroidViewModel {
    private static final String TAG = "ScannerViewModel";

    private MutableLiveData<ProcessCameraProvider> cameraProvider;

    public ScannerViewModel(@NonNull Application application) {
        super(application);
    }

    /** The camera provider; asked for on the first call, and empty until it is ready. */
    public LiveData<ProcessCameraProvider> getCameraProvider() {
        if (cameraProvider == null) {
            cameraProvider = new MutableLiveData<>();
            final ListenableFuture<ProcessCameraProvider> future =
                    ProcessCameraProvider.getInstance(getApplication());
            future.addListener(
                    () -> {
                        try {
                            cameraProvider.setValue(future.get());
                        } catch (ExecutionException | InterruptedException e) {
                            Log.e(TAG, "Camera provider unavailable", e);
                        }
                    },
                    ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProvider;
    }
}
