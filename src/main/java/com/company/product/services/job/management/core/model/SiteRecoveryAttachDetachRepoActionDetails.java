/*
 * This JPA entity holds the repository identifier used by ATTACH_REPOSITORY and DETACH_REPOSITORY
 * actions. SiteRecoveryAction reaches it through a cascading one-to-one, so it is saved and
 * removed along with the action, and its setters return this for chaining.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "SiteRecoveryAttachDetachRepoActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryAttachDetachRepoActionDetails {
    /**
     * The database assigns the id on insert; it is null before persist.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    /**
     * This is required by the not-null column, so it must be set before the owning action is
     * persisted.
     */
    @Basic
    @Column(name = "RepositoryVid", nullable = false)
    private String repositoryVid;

    public Long getId() {
        return id;
    }

    public SiteRecoveryAttachDetachRepoActionDetails setId(Long id) {
        this.id = id;
        return this;
    }

    public String getRepositoryVid() {
        return repositoryVid;
    }

    public SiteRecoveryAttachDetachRepoActionDetails setRepositoryVid(String repositoryVid) {
        this.repositoryVid = repositoryVid;
        return this;
    }

    /**
     * Both fields are printed, and no association is involved.
     */
    @Override
    public String toString() {
        return "SiteRecoveryAttachDetachRepoActionDetails{" +
               "\n id=" + id +
               ",\n repositoryVid=" + repositoryVid +
               "}";
    }
}
