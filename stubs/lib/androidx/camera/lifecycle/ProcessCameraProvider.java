package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for CameraX's ProcessCameraProvider (CameraX is not served here): the process's one
 * camera, which binds use cases to a lifecycle owner. A use case stays bound until it is
 * unbound or its owner is destroyed. Binding and unbinding belong on the main thread.
 */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final Set<LifecycleOwner> watchedOwners = new HashSet<>();

    private ProcessCameraProvider() {
    }

    /** The process's camera provider, in a future that is already complete. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        final ProcessCameraProvider provider;
        synchronized (ProcessCameraProvider.class) {
            if (instance == null) {
                instance = new ProcessCameraProvider();
            }
            provider = instance;
        }
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(provider);
            return "ProcessCameraProvider";
        });
    }

    /** Binds the use cases to the camera for the owner's lifecycle. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector,
            UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot bind to a destroyed lifecycle");
        }
        watch(owner);
        for (UseCase useCase : useCases) {
            LifecycleOwner previous = bound.put(useCase, owner);
            if (previous != owner) {
                if (previous != null) {
                    useCase.onUnbound();
                }
                useCase.onBound(owner);
            }
        }
        return new Camera() {
        };
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase) != null) {
                useCase.onUnbound();
            }
        }
    }

    public void unbindAll() {
        unbind(bound.keySet().toArray(new UseCase[0]));
    }

    /** Unbinds the owner's use cases once the owner is destroyed. */
    private void watch(final LifecycleOwner owner) {
        if (!watchedOwners.add(owner)) {
            return;
        }
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event != Lifecycle.Event.ON_DESTROY) {
                    return;
                }
                List<UseCase> owned = new ArrayList<>();
                for (Map.Entry<UseCase, LifecycleOwner> entry : bound.entrySet()) {
                    if (entry.getValue() == owner) {
                        owned.add(entry.getKey());
                    }
                }
                unbind(owned.toArray(new UseCase[0]));
                watchedOwners.remove(owner);
                owner.getLifecycle().removeObserver(this);
            }
        });
    }
}
